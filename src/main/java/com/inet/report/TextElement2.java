package com.inet.report;

import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This class contains a TextElement. A TextElement contains Paragraphs which contain Text.
 * <p>
 * Paragraphs can be added with {@link #addParagraph()}
 */
public class TextElement2 extends ReportElement implements ValueHolder, ParagraphContainer, TextOrientable, CellLineFormat
{
    private static final long serialVersionUID = 3438603632305771133L;

    /**
     * A null array counts as empty. Every insert or remove replaces the array instead of resizing
     * it in place.
     */
    Paragraph[] paragraphs;

    private int glyphOrientation = TextOrientable.ORIENTATION_0;

    private int textRotation = TextOrientable.ORIENTATION_0;

    private PropertyFormula glyphOrientationProperty = null;

    private PropertyFormula textRotationProperty = null;

    /**
     * Initializes a TextElement with the engine and parent SectionContainer
     * 
     * @param engine report engine
     * @param parent section container
     */
    TextElement2( ReportEngine2 engine, ReportContainer parent )
    {
        super( 35, engine, parent );
    }

    /**
     * Adds a new empty Paragraph at the end.
     * 
     * @return Paragraph new Paragraph.
     */
    public Paragraph addParagraph()
    {
        return insertParagraph( getParagraphCount() );
    }

    /**
     * Inserts a new empty Paragraph at the given position.
     * 
     * @param index the position to insert
     * @return Paragraph new Paragraph.
     */
    public Paragraph insertParagraph( int index )
    {
        Paragraph para = new Paragraph( this );
        // A new paragraph shares this element's parent container and starts with no parts.
        para.parentContainer = this.parentContainer;
        para.parts = new BaseFontElement[0];
        // When there are no paragraphs, the index is ignored and the paragraph goes to position 0.
        // Otherwise the index must be between 0 and getParagraphCount(), or arraycopy throws.
        if( paragraphs == null || paragraphs.length < 1 )
        {
            paragraphs = new Paragraph[1];
            paragraphs[0] = para;
        }
        else
        {
            Paragraph[] newParagraphs = new Paragraph[paragraphs.length + 1];
            // For example, inserting at 1 into [A,B] copies A, then copies B to position 2 (length
            // 3-1-1=1), giving [A,new,B].
            System.arraycopy( paragraphs, 0, newParagraphs, 0, index );
            System.arraycopy( paragraphs, index, newParagraphs, index + 1, newParagraphs.length - index - 1 );
            newParagraphs[index] = para;
            paragraphs = newParagraphs;
        }
        return para;
    }

    /**
     * Gets the Paragraph from this TextElement.
     * 
     * @param index of the Paragraph to get.
     * @return Paragraph in the current TextElement.
     */
    public Paragraph getParagraph( int index )
    {
        // The index must be in 0..getParagraphCount()-1.
        return paragraphs[index];
    }

    /**
     * Gets count of Paragraph in this TextElement.
     * 
     * @return int count of paragraph in this TextElement.
     */
    public int getParagraphCount()
    {
        return paragraphs != null ? paragraphs.length : 0;
    }

    /**
     * Remove a Paragraph from this TextElement.
     * 
     * @param index of the Paragraph to remove.
     */
    public void removeParagraph( int index )
    {
        if( paragraphs == null || paragraphs.length <= 0 )
        {
            throw new IndexOutOfBoundsException( "remove Paragraph with Index " + index + " from " + ( paragraphs == null ? 0 : paragraphs.length ) + "is impossible" );
        }
        // The paragraph exits before it is dropped. For example, removing 1 from [A,B,C] copies A,
        // then copies C (length 2-1=1) to position 1, giving [A,C].
        paragraphs[index].exit();
        Paragraph[] newParagraphs = new Paragraph[paragraphs.length - 1];
        System.arraycopy( paragraphs, 0, newParagraphs, 0, index );
        System.arraycopy( paragraphs, index + 1, newParagraphs, index, newParagraphs.length - index );
        paragraphs = newParagraphs;
    }

    /**
     * Removes all Paragraph from this TextElement.
     */
    public void clearParagraphs()
    {
        // The order matters. exit() detaches this element and all old paragraphs. enter() then
        // re-registers the element, which now has no paragraphs. Replacing the array before exit()
        // would leave the old paragraphs attached.
        exit();
        paragraphs = new Paragraph[0];
        enter();
    }

    /**
     * Sets the text property formula by given number. All text properties have a property formula.
     * 
     * @param formula the text property.
     */
    @Override
    void setFormulaByProperty( PropertyFormula formula )
    {
        // Only the two text properties are stored here. Every other property index goes to the
        // superclass.
        switch( formula.propertyIndex )
        {
            case 1110: // TEXT_GLYPH_ORIENTATION:
                setGlyphOrientationProperty( formula );
                break;
            case 1009: // TEXT_ROTATION:
                setTextRotationProperty( formula );
                break;

            default:
                super.setFormulaByProperty( formula );
                break;
        }
    }

    @Override
    public void enter()
    {
        // The superclass is entered first, then each paragraph. exit() follows the same order, so
        // the two stay symmetric.
        super.enter();
        if( paragraphs != null && paragraphs.length > 0 )
        {
            for( int i = 0; i < paragraphs.length; i++ )
            {
                paragraphs[i].enter();
            }
        }
    }

    @Override
    public void exit()
    {
        super.exit();
        if( paragraphs != null && paragraphs.length > 0 )
        {
            for( int i = 0; i < paragraphs.length; i++ )
            {
                paragraphs[i].exit();
            }
        }
    }

    /**
     * {@inheritDoc}<br>
     * Implements interface TextOrientable.
     * 
     * @see TextOrientable#getGlyphOrientation
     */
    @Override
    public int getGlyphOrientation()
    {
        return glyphOrientation;
    }

    /**
     * {@inheritDoc}<br>
     * Implements interface TextOrientable.
     * 
     * @see TextOrientable#setGlyphOrientation
     * @param orientation the glyph orientation.
     */
    @Override
    public void setGlyphOrientation( int orientation )
    {
        // Validation runs before assignment, so an invalid value throws and the previous
        // orientation is kept.
        TextPropertyUtil.validateGlyphOrientation( orientation );
        glyphOrientation = orientation;
    }

    /**
     * {@inheritDoc}<br>
     * Implements interface TextOrientable.
     * 
     * @see TextOrientable#setGlyphOrientationProperty
     */
    @Override
    public void setGlyphOrientationProperty( PropertyFormula property )
    {
        // The old formula's field is cleared before it is replaced.
        PropertyFormula.clearField( glyphOrientationProperty );
        glyphOrientationProperty = attachFormula( property, 1110, "glyph orientation" ); //TEXT_GLYPH_ORIENTATION
    }

    /**
     * {@inheritDoc}<br>
     * Implements interface TextOrientable.
     * 
     * @see TextOrientable#getGlyphOrientationProperty
     */
    @Override
    public PropertyFormula getGlyphOrientationProperty()
    {
        return glyphOrientationProperty;
    }

    /**
     * {@inheritDoc}<br>
     * Implements interface TextOrientable.
     * 
     * @see TextOrientable#setTextRotation
     * @param orientation Orientation in degrees.
     */
    @Override
    public void setTextRotation( int orientation )
    {
        TextPropertyUtil.validateTextRotation( orientation );
        textRotation = orientation;
    }

    /**
     * {@inheritDoc}<br>
     * Implements interface TextOrientable.
     * 
     * @see TextOrientable#getTextRotation
     * @return Orientation in degrees.
     */
    @Override
    public int getTextRotation()
    {
        return textRotation;
    }

    /**
     * {@inheritDoc}<br>
     * Implements interface TextOrientable.
     * 
     * @see TextOrientable#getTextRotationProperty
     * @return a PropertyFormula.
     */
    @Override
    public PropertyFormula getTextRotationProperty()
    {
        return textRotationProperty;
    }

    /**
     * {@inheritDoc}<br>
     * Implements interface TextOrientable.
     * 
     * @see TextOrientable#setTextRotationProperty
     * @param property a PropertyFormula.
     */
    @Override
    public void setTextRotationProperty( PropertyFormula property )
    {
        PropertyFormula.clearField( textRotationProperty );
        textRotationProperty = attachFormula( property, 1009, "text rotation" ); //TEXT_ROTATION
    }

    /**
     * {@inheritDoc}<br>
     * Implements interface CellLineFormat.
     * 
     * @param alignment The alignment to set.
     * @see com.inet.report.CellLineFormat#setAlignment
     */
    @Override
    public void setAlignment( int alignment )
    {
        // The alignment is stored only on the paragraphs. With no paragraphs nothing is kept, and
        // getAlignment returns 0.
        if( paragraphs != null )
        {
            for( int i = 0; i < paragraphs.length; i++ )
            {
                paragraphs[i].setAlignment( alignment );
            }
        }
    }

    /**
     * {@inheritDoc}<br>
     * Implements interface CellLineFormat.
     * 
     * @see com.inet.report.CellLineFormat#getAlignment
     * @return lineAlignment
     */
    @Override
    public int getAlignment()
    {
        // 0 means either "no paragraphs" or "mixed". For example, alignments [2,2] give 2, and
        // [2,3] give 0.
        if( paragraphs == null || paragraphs.length == 0 )
        {
            return 0;
        }
        int alignment = paragraphs[0].getAlignment();
        for( int i = 1; i < paragraphs.length; i++ )
        {
            if( paragraphs[i].getAlignment() != alignment )
            {
                return 0;
            }
        }
        return alignment;
    }

    /**
     * used by xml load
     * {@inheritDoc}
     */
    @Override
    public ElementHandler beginElement( ReportTag tag, String name, Attributes atts, Map<String, Object> parserContext ) throws XmlElementException
    {
        if( tag != null )
        {
            switch( tag )
            {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return super.beginElement( tag, name, atts, parserContext );

                case TextProperties:
                    // Only a PropertyFormula child goes to the superclass. Other children are
                    // parsed in place and need no nested handler, hence null.
                    if( name.equals( ReportTag.PropertyFormula.name() ) )
                    {
                        return super.beginElement( tag, name, atts, parserContext );
                    }
                    else
                    {
                        TextPropertyUtil.parseTextProperty( this, name, atts );
                    }
                    return null;
            }
        }
        // Outside the known property groups, only an Element tag is passed on. Everything else is
        // ignored.
        if( ReportTag.ofName( name ) == ReportTag.Element )
        {
            return super.beginElement( tag, name, atts, parserContext );
        }
        return null;
    }

    /**
     * method needed for xml load but ignored
     * {@inheritDoc}
     */
    @Override
    public void handleText( String text, Map<String, Object> parserContext )
    {
        // ignore this
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeXml( PrintWriter writer, int level )
    {
        String indent = ReportHelper.getIndent( level );
        level++;
        String attributes = ReportXmlWriter.buildAttribute( "type", "Text" );
        // The count is the number of paragraphs, written as 0 when the array is null.
        attributes += ReportXmlWriter.buildAttribute( "count", paragraphs == null ? ReportXmlWriter.intToString( 0 ) : ReportXmlWriter
            .intToString( paragraphs.length ) );
        attributes += getPositionAttributes();
        writer.print( indent + "<" + ReportTag.Element.name() + attributes + ">\n" );

        writeCommonProperties( writer, level, ReportElement.defaultProperties );
        writeBorderProperties( writer, level, ReportElement.defaultProperties );
        writeHyperlinkProperties( writer, level );
        TextPropertyUtil.writeTextProperties( this, writer, level );
        if( paragraphs != null )
        {
            for( int iparagraph = 0; iparagraph < paragraphs.length; iparagraph++ )
            {
                paragraphs[iparagraph].writeXml( writer, level );
            }
        }
        writer.print( indent + "<" + "/" + ReportTag.Element.name() + ">\n" );

    }

    /**
     * Passes the flag to all Paragraphs.
     * 
     * @param mode change the state of paragraphs
     */
    void applyFlag( boolean mode )
    {
        int count = getParagraphCount();
        for( int i = 0; i < count; i++ )
        {
            getParagraph( i ).mergeAdjacentText( mode );
        }
    }

    // NOT API
    @Override
    public List<Paragraph> getChildren2()
    {
        // The list is a fixed-size view of the current array. A later insert or remove replaces
        // the array, so an existing list does not show that change.
        return Arrays.asList( paragraphs != null ? paragraphs : new Paragraph[0] );
    }

}
