package com.inet.report;

import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

/**
 * The TextPropertyUtil implements the text properties.
 */
public final class TextPropertyUtil extends FormulaValueHelper
{

    /**
     * Validate the glyph-Orientation before set.
     * 
     * @param orientation the glyphOrientation to validate.
     * @throws IllegalArgumentException if the glyphOrientation is invalid.
     */
    static void validateGlyphOrientation( int orientation ) throws IllegalArgumentException
    {
        // Besides the four glyph constants, 0 is accepted as the default. Any other value throws.
        switch( orientation )
        {
            case TextOrientationConstants.GLYPH_DOWN:
            case TextOrientationConstants.GLYPH_LEFT:
            case TextOrientationConstants.GLYPH_RIGHT:
            case TextOrientationConstants.GLYPH_UP:
            case TextOrientationConstants.ORIENTATION_0:
                break;

            default:
                throw ArgumentExceptions.invalidPropertyArgument( "GlyphOrientation", orientation, null );
        }
    }

    /**
     * Validate the text-Rotation before set.
     * 
     * @param orientation the text-Rotation to validate.
     * @throws IllegalArgumentException if the text-Rotation is invalid.
     */
    static void validateTextRotation( int orientation ) throws IllegalArgumentException
    {
        // Only these four exact values pass. For example, 45 or 360 throws.
        switch( orientation )
        {
            case TextOrientationConstants.ORIENTATION_0:
            case TextOrientationConstants.ORIENTATION_90:
            case TextOrientationConstants.ORIENTATION_180:
            case TextOrientationConstants.ORIENTATION_270:

                break;
            default:
                throw ArgumentExceptions.invalidPropertyArgument( "TextRotation", orientation, null );
        }
    }

    /**
     * Gets the definite glyph orientation of a element by check the Formel, PropertyFormel and DefaultValue.
     * 
     * @param textOrientable the element
     * @return definitive glyph orientation
     */
    public static int computeGlyphOrientation( TextOrientable textOrientable )
    {
        // The implementer must be a ReportElement; otherwise this cast throws ClassCastException.
        ReportField fc = ( (ReportElement)textOrientable ).getSection();
        return getFormInteger( textOrientable.getGlyphOrientationProperty(), textOrientable.getGlyphOrientation(), fc );
    }

    /**
     * Gets the definite text-rotation of a element by check the Formel, PropertyFormel and DefaultValue.
     * 
     * @param textOrientable the element
     * @return definitive text-Rotation
     */
    public static int computeTextRotation( TextOrientable textOrientable )
    {
        ReportField fc = ( (ReportElement)textOrientable ).getSection();
        return getFormInteger( textOrientable.getTextRotationProperty(), textOrientable.getTextRotation(), fc );
    }

    /**
     * to set a Text property
     * the values of the enumeration must be equal to properties
     */
    public enum TextPropertyName
    {
        /**
         * The names must match the XML element names exactly, because valueOf is case-sensitive.
         * DefaultAttribute is the fallback for names that do not match.
         */
        DefaultAttribute, GlyphOrientation, TextRotation
    }

    /**
     * Updates one text property to the given TextOrientable from the parsed report.
     * @param textOrientable the target TextOrientable
     * @param qName the XML element name
     * @param atts the attributes
     * @return always null
     */
    static ElementHandler parseTextProperty( TextOrientable textOrientable, String qName, Attributes atts )
    {
        ElementHandler elementHandler = null;
        String value = atts.getValue( "value" );
        // Without a value attribute, nothing is changed.
        if( value == null )
        {
            return null;
        }
        TextPropertyName ae = TextPropertyName.DefaultAttribute;
        try
        {
            // Unknown names keep DefaultAttribute and are ignored by the switch below.
            ae = TextPropertyName.valueOf( qName );
        }
        catch( IllegalArgumentException ex )
        {
            //nothing
        }
        switch( ae )
        {
            case GlyphOrientation:
                int go = parseGlyphOrientation( value );
                textOrientable.setGlyphOrientation( go );
                break;
            case TextRotation:
                // A non-numeric value throws NumberFormatException, and a number other than 0, 90,
                // 180 or 270 throws IllegalArgumentException. Both reach the caller.
                int rotation = Integer.parseInt( value );
                textOrientable.setTextRotation( rotation );
                break;
            default:
                break;
        }
        return elementHandler;
    }

    private static int parseGlyphOrientation( String value )
    {
        if( "right".equalsIgnoreCase( value ) )
        {
            return TextOrientable.GLYPH_RIGHT;
        }
        else if( "left".equalsIgnoreCase( value ) )
        {
            return TextOrientable.GLYPH_LEFT;
        }
        else if( "down".equalsIgnoreCase( value ) )
        {
            return TextOrientable.GLYPH_DOWN;
        }
        else if( "up".equalsIgnoreCase( value ) )
        {
            return TextOrientable.GLYPH_UP;
        }
        // Any unrecognised word maps to 0, the default. This includes "unknown", which
        // writeTextProperties emits for values outside the constants.
        return 0;
    }

    /**
     * to set a Text property from a String value
     * @param textOrientable the target textOrientable
     * @param propertyIndex the property number
     * @param value the value as string
     */
    static void applyTextProperty( TextOrientable textOrientable, int propertyIndex, String value )
    {
        // Same parsing as parseTextProperty, but keyed by property index instead of element name.
        switch( propertyIndex )
        {
            case 1110: // TEXT_GLYPH_ORIENTATION
                int go = parseGlyphOrientation( value );
                textOrientable.setGlyphOrientation( go );
                break;
            case 1009: // TEXT_ROTATION
                int rotation = Integer.parseInt( value );
                textOrientable.setTextRotation( rotation );
                break;
            default:
                break;
        }
    }

    /**
     * write the text property as xml to the writer.
     * @param textOrientable the target textOrientable
     * @param writer the output writer
     * @param level the nesting level for indentation
     */
    static void writeTextProperties( TextOrientable textOrientable, PrintWriter writer, int level )
    {
        String indent = ReportHelper.getIndent( level );
        // Inner elements are indented one level deeper than the TextProperties wrapper.
        level++;
        StringBuilder sb = new StringBuilder();
        // Only non-default values are written. 0 is omitted and restored as the default on load.
        if( textOrientable.getGlyphOrientation() != TextOrientable.ORIENTATION_0 )
        {
            String dir;
            switch( textOrientable.getGlyphOrientation() )
            {
                case TextOrientable.GLYPH_DOWN:
                    dir = "down";
                    break;
                case TextOrientable.GLYPH_UP:
                    dir = "up";
                    break;
                case TextOrientable.GLYPH_LEFT:
                    dir = "left";
                    break;
                case TextOrientable.GLYPH_RIGHT:
                    dir = "right";
                    break;
                default:
                    dir = "unknown";
                    break;
            }
            ReportXmlWriter.appendValueElement( sb, level, TextPropertyName.GlyphOrientation.name(), dir );
        }
        if( textOrientable.getTextRotation() != TextOrientable.ORIENTATION_0 )
        {
            ReportXmlWriter.appendValueElement( sb, level, TextPropertyName.TextRotation.name(), Integer.toString( textOrientable.getTextRotation() ) );
        }
        if( textOrientable.getGlyphOrientationProperty() != null )
        {
            textOrientable.getGlyphOrientationProperty().savePropertyFormula( sb, level, "glyph orientation" );
        }
        if( textOrientable.getTextRotationProperty() != null )
        {
            textOrientable.getTextRotationProperty().savePropertyFormula( sb, level, "text rotation" );
        }
        // The content is built first so that the wrapper is written only when there is something
        // inside it.
        if( sb.length() > 0 )
        {
            writer.print( indent + "<" + ReportTag.TextProperties.name() + ">\n" );
            writer.print( sb.toString() );
            writer.print( indent + "<" + "/" + ReportTag.TextProperties.name() + ">\n" );
        }
    }
}
