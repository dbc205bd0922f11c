/*
 * Represents a report box with rounded corners, drop shadow and background, and keeps its settings
 * in inherited fields: the background color lives in the top line style, and the corner width and
 * height in sizeHint and sizeHintBackup. writeXml emits the Element tag, the common and hyperlink
 * properties, then a BoxProperties block in which a setting is written only when it differs from
 * ATTRIBUTE_DEFAULTS. Reading runs the other way: beginElement receives the nested tags, passes
 * shared property groups and property formulas to the superclass, and hands each other
 * BoxProperties child that has a value attribute to setAttribute, which maps the tag name onto a
 * field.
 */
package com.inet.report;

import com.inet.report.cache3.AttributeMap;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * The class BoxElement implements the abstract section element.
 */
public class BoxElement extends AbstractSection implements ValueHolder, BoxStyle
{
    private static final long serialVersionUID = -5531183650494000639L;

    /**
     * Default values keyed by numeric attribute ids; writeBoxProperties omits any value for which
     * equalsInt or equalsBoolean reports a match. The -1 stored under 1073 matches the background
     * the constructor sets, so an unchanged box writes no BackgroundColor element.
     */
    static final AttributeMap ATTRIBUTE_DEFAULTS = new AttributeMap();

    static {
        ATTRIBUTE_DEFAULTS.put(1070, new Integer(1));
        ATTRIBUTE_DEFAULTS.put(1069, new Integer(1));
        ATTRIBUTE_DEFAULTS.put(1071, new Integer(1));
        ATTRIBUTE_DEFAULTS.put(1072, new Integer(1));
        ATTRIBUTE_DEFAULTS.put(1073, new Integer(-1));
    }

    /**
     * Constructs BoxElement.
     *
     * @param engine the report engine.
     * @param container the element container.
     */
    BoxElement( ReportEngine2 engine, ReportContainer container )
    {
        super( 38, engine, container );
        // The background color is kept in the top line style, and -1 means no background, which
        // also equals the stored default so nothing is written for it.
        setTopLineStyle( -1 );
    }

    /**
     * @see com.inet.report.AbstractSection#getSectionName()
     */
    @Override
    String getSectionName()
    {
        return "box";
    }

    /**
     * @see com.inet.report.BoxStyle#getCornerWidth()
     */
    @Override
    public int getCornerWidth()
    {
        // The corner width is kept in sizeHint, which writeBoxProperties also writes out as
        // CornerEllipse.
        return sizeHint;
    }

    /**
     * @see com.inet.report.BoxStyle#setCornerWidth(int)
     */
    @Override
    public void setCornerWidth( int newValue )
    {
        // Zero is accepted; only a negative width is rejected, and it is rejected before the field
        // changes.
        if( newValue < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "newValue", newValue, null );
        }
        sizeHint = newValue;
    }

    /**
     * @see com.inet.report.BoxStyle#getCornerHeight()
     */
    @Override
    public int getCornerHeight()
    {
        return sizeHintBackup;
    }

    /**
     * @see com.inet.report.BoxStyle#setCornerHeight(int)
     */
    @Override
    public void setCornerHeight( int newValue )
    {
        if( newValue < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "newValue", newValue, null );
        }
        // The corner height is kept separately in sizeHintBackup and is not written by
        // writeBoxProperties.
        sizeHintBackup = newValue;
    }

    /**
     * @see com.inet.report.BoxStyle#isCloseBorderOnPageBreak()
     */
    @Override
    public boolean isCloseBorderOnPageBreak()
    {
        return isCloseBorderFlag();
    }

    /**
     * @see com.inet.report.BoxStyle#setCloseBorderOnPageBreak(boolean)
     */
    @Override
    public void setCloseBorderOnPageBreak( boolean newValue )
    {
        closeBorderOnPageBreak = newValue;
    }

    /**
     * Writes the box properties.
     */
    private final void writeBoxProperties( PrintWriter writer, int level )
    {
        // The BoxProperties tags are indented at the current level, while the post-increment puts
        // the value children one level deeper and writeTo one level below that.
        String indent = ReportHelper.getIndent( level++ );
        // Child elements are collected in this buffer first, then printed between the opening and
        // closing tags.
        StringBuilder temporary = new StringBuilder();

        if( !ATTRIBUTE_DEFAULTS.equalsBoolean( 1076, dropShadow ) )
        {
            ReportXmlWriter.appendValueElement( temporary,
                                                level,
                                                BoxAttribute.DropShadow.name(),
                                                ReportXmlWriter.printBoolean( dropShadow ) );
        }

        // The background color is read from the top line style and written under the
        // BackgroundColor name, which setAttribute maps back to setTopLineStyle.
        if( !ATTRIBUTE_DEFAULTS.equalsInt( 1073, getTopLineStyle() ) )
        {
            ReportXmlWriter.appendValueElement( temporary,
                                                level,
                                                BoxAttribute.BackgroundColor.name(),
                                                ReportXmlWriter.intToString( getTopLineStyle() ) );
        }

        if( !ATTRIBUTE_DEFAULTS.equalsBoolean( 1007, closeBorderOnPageBreak ) )
        {
            ReportXmlWriter.appendValueElement( temporary,
                                                level,
                                                BoxAttribute.CloseBorderOnPageBreak.name(),
                                                ReportXmlWriter.printBoolean( closeBorderOnPageBreak ) );
        }

        // Only the corner width is written, as CornerEllipse; on reading, setAttribute assigns
        // that one value to both width and height.
        if( !ATTRIBUTE_DEFAULTS.equalsInt( 1103, sizeHint ) )
        {
            ReportXmlWriter.appendValueElement( temporary,
                                                level,
                                                BoxAttribute.CornerEllipse.name(),
                                                ReportXmlWriter.intToString( sizeHint ) );
        }

        // A background color formula, when present, is saved as a property formula element inside
        // the same block.
        if( backgroundColorFormula != null )
        {
            backgroundColorFormula.savePropertyFormula( temporary, level, "background color" );
        }

        // write file
        writer.print( indent + "<" + "BoxProperties" + ">\n" );
        writer.print( temporary );
        writeTo(writer, level + 1);
        writer.print( indent + "<" + "/" + "BoxProperties" + ">\n" );
    }

    @Override
    final void writeXml( PrintWriter writer, int level )
    {
        // The Element tag is indented at the caller's level and its property blocks one level
        // deeper.
        String indent = ReportHelper.getIndent( level++ );
        // input the element delimiters
        String secAttr = ReportXmlWriter.buildAttribute( "x2_position", ReportXmlWriter.intToString( getRightX() ) )
                         + ReportXmlWriter.buildAttribute( "y2_position", ReportXmlWriter.intToString( getBottomY() ) );
        // Besides the usual position attributes, the opening tag carries the right and bottom
        // coordinates as x2_position and y2_position.
        writer.print( indent + "<" + "Element" + ReportXmlWriter.buildAttribute( "type", getTypeName() ) + secAttr
                      + getPositionAttributes() + ">\n" );

        // print common and exotic element styles
        writeCommonProperties( writer, level, ReportElement.defaultProperties );
        writeHyperlinkProperties( writer, level );

        // print the box properties
        writeBoxProperties( writer, level );

        // complete the element delimiters
        writer.print( indent + "<" + "/" + "Element" + ">\n" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ElementHandler beginElement( ReportTag tag, String tagName,
            Attributes attributes, Map<String, Object> properties )
            throws XmlElementException
    {
        // Shared property groups are handled by the superclass; within BoxProperties only a
        // PropertyFormula child goes there, and all other children fall through to value parsing
        // below.
        if( tag != null )
        {
            switch( tag )
            {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                case LineProperties:
                    return super.beginElement( tag, tagName, attributes, properties );

                case BoxProperties:
                    if( ReportTag.ofName( tagName ).equals( ReportTag.PropertyFormula ) )
                    {
                        return super.beginElement( tag, tagName, attributes, properties );
                    }
                    break;
                default:
                    break;
            }
        }
        if( tag != null )
        {
            String value = attributes.getValue( "value" );
            // A child without a value attribute is skipped; returning null means no nested handler
            // is needed.
            if( value == null )
            {
                return null;
            }
            switch( tag )
            {
                case BoxProperties:
                    try
                    {
                        // Any exception from setAttribute, such as a NumberFormatException from
                        // Integer.parseInt for a non-numeric value, is swallowed, so a malformed
                        // value leaves the field unchanged and reading continues.
                        setAttribute( tagName, value );
                        return null;
                    }
                    catch( Exception e )
                    {
                        // ignore
                    }
                    break;
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Enum holding all attributes for box in strict order.
     */
    public enum BoxAttribute
    {
        DefaultAttribute,
        BackgroundColor,
        DropShadow,
        CloseBorderOnPageBreak,
        CornerEllipse
    }

    private void setAttribute(String tagName, String value)
    {
        // An unknown tag name makes valueOf throw; the tag then stays DefaultAttribute and the
        // switch ignores it.
        BoxAttribute tag = BoxAttribute.DefaultAttribute;
        try
        {
            tag = BoxAttribute.valueOf(tagName);
        }
        catch( IllegalArgumentException e )
        {
            // unknown attribute
        }

        switch (tag)
        {
            case BackgroundColor:
                setTopLineStyle(Integer.parseInt(value));
                break;
            case DropShadow:
                dropShadow = Boolean.valueOf(value);
                break;
            case CloseBorderOnPageBreak:
                closeBorderOnPageBreak = Boolean.valueOf(value);
                break;
            case CornerEllipse:
                // One CornerEllipse value sets both corner width and height, so 120 gives a 120 by
                // 120 corner ellipse.
                sizeHint = sizeHintBackup = Integer.parseInt(value);
                break;
            default:
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReportElement2#getChildren2()
     */
    @Override
    public List<? extends ReportElement2> getChildren2() {
        // A box returns null rather than an empty list, so callers must check for null.
        return null;
    }

    /**
     * Sets the color of the background of the box.
     * @param color the color, -1 for none
     */
    @Override
    public void setBackgroundColor( int color )
    {
        setTopLineStyle( color );
    }

    /**
     * Returns the color of the background of the box.
     * @return the color, -1 for none
     */
    @Override
    public int getBackgroundColor()
    {
        return getTopLineStyle();
    }

}
