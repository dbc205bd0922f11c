/*
 * Defines a text-family style. Its formatting is kept in a wrapped TextStyle holding font name,
 * size, color and the bold, italic, underline and strikethrough flags. Every constructor fills a
 * new holder, and the no-argument one uses Arial at size 10, color 0 and all flags off. When the
 * style is written, the parent's opening tag comes first and the holder writes its own output
 * right after it. The name comes from assignName as the text prefix plus an index.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import javax.xml.stream.XMLStreamException;

/**
 * Class representing a style of the family 'text'.
 * 
 */
class TextStyle2 extends Style
{

    /**
     * hashCode and equals read this holder, so any setter call changes how the style compares and
     * hashes.
     */
    private final TextStyle fontProperties;

    TextStyle2( OdsArchive writer, String fontName, float fontSize, int color, boolean isBold, boolean isItalic,
                boolean isUnderline, boolean isStrikethrough )
    {
        super( writer, "text" );
        fontProperties = new TextStyle( writer );
        fontProperties.setFontName( fontName );
        fontProperties.setFontSize( fontSize );
        fontProperties.setColor( color );
        fontProperties.setBold( isBold );
        fontProperties.setItalic( isItalic );
        fontProperties.setUnderline( isUnderline );
        fontProperties.setStrikethrough( isStrikethrough );
    }

    TextStyle2( OdsArchive writer, TextStyle properties )
    {
        // Copies each property out of the given TextStyle into a new holder instead of sharing the
        // caller's object.
        this( writer, properties.getFontName(), properties.getFontSize(), properties.getColor(), properties.isBold(),
              properties.isItalic(), properties.isUnderline(), properties.isStrikethrough() );
    }

    TextStyle2( OdsArchive writer )
    {
        this( writer, "Arial", 10.0f, 0, false, false, false, false );
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    void assignName( int index )
    {
        // For index 5 the name becomes T5.
        setName( OdfConstants.TEXT_STYLE_PREFIX + index );
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    void writeOpeningTag() throws XMLStreamException, ReportException2
    {
        super.writeOpeningTag();

        // The font properties are written after the parent's opening tag and before
        // writeClosingTag, so they end up inside the style element.
        fontProperties.write();
    }

    String getFontName()
    {
        return fontProperties.getFontName();
    }

    void setFont( String fontName )
    {
        OdsArchive writer = getWriter();
        // The value stored is whatever registerFontFace returns, not the fontName argument
        // itself.
        fontProperties.setFontName( writer.registerFontFace( fontName ) );
    }

    int getColor()
    {
        return fontProperties.getColor();
    }

    void setColor( int color )
    {
        fontProperties.setColor( color );
    }

    boolean isBold()
    {
        return fontProperties.isBold();
    }

    void setBold( boolean isBold )
    {
        fontProperties.setBold( isBold );
    }

    boolean isItalic()
    {
        return fontProperties.isItalic();
    }

    void setItalic( boolean isItalic )
    {
        fontProperties.setItalic( isItalic );
    }

    boolean isUnderline()
    {
        return fontProperties.isUnderline();
    }

    void setUnderline( boolean isUnderline )
    {
        fontProperties.setUnderline( isUnderline );
    }

    boolean isStrikethrough()
    {
        return fontProperties.isStrikethrough();
    }

    void setStrikethrough( boolean isStrikethrough )
    {
        fontProperties.setStrikethrough( isStrikethrough );
    }

    float getFontSize()
    {
        return fontProperties.getFontSize();
    }

    /**
     * Takes an int, while the holder stores a float; the value is widened when passed on.
     */
    void setFontSize( int fontSize )
    {
        fontProperties.setFontSize( fontSize );
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // The result follows the usual 31-multiplier scheme over the same properties that equals
        // compares.
        result = prime * result + fontProperties.getColor();
        result =
            prime * result + ( fontProperties.getFontName() == null ? 0 : fontProperties.getFontName().hashCode() );
        // The size is truncated to an int here, so 10.0 and 10.5 hash alike. equals still compares
        // the exact float. Styles that are equal therefore always hash equally, though some
        // unequal ones collide.
        result = prime * result + (int)fontProperties.getFontSize();
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + ( fontProperties.isBold() ? 1231 : 1237 );
        result = prime * result + ( fontProperties.isItalic() ? 1231 : 1237 );
        result = prime * result + ( fontProperties.isStrikethrough() ? 1231 : 1237 );
        result = prime * result + ( fontProperties.isUnderline() ? 1231 : 1237 );
        return result;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean equals( Object obj )
    {
        // Only the font properties take part. The style name set by assignName is ignored, so
        // styles with different indexes but the same formatting are equal.
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null )
        {
            return false;
        }
        if ( getClass() != obj.getClass() )
        {
            return false;
        }
        TextStyle2 other = (TextStyle2)obj;
        if ( fontProperties.getColor() != other.fontProperties.getColor() )
        {
            return false;
        }
        if ( fontProperties.getFontName() == null )
        {
            if ( other.fontProperties.getFontName() != null )
            {
                return false;
            }
        }
        else if ( !fontProperties.getFontName().equals( other.fontProperties.getFontName() ) )
        {
            return false;
        }
        if ( fontProperties.getFontSize() != other.fontProperties.getFontSize() )
        {
            return false;
        }
        if ( fontProperties.isBold() != other.fontProperties.isBold() )
        {
            return false;
        }
        if ( fontProperties.isItalic() != other.fontProperties.isItalic() )
        {
            return false;
        }
        if ( fontProperties.isStrikethrough() != other.fontProperties.isStrikethrough() )
        {
            return false;
        }
        if ( fontProperties.isUnderline() != other.fontProperties.isUnderline() )
        {
            return false;
        }
        return true;
    }
}
