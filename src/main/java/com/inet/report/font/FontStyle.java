package com.inet.report.font;

/**
 * Class for handling of inherited style informations.
 *
 */
final class FontStyle
{

    /**
     * Style to inherit unset values from.
     */
    private FontStyle parent;

    /**
     * Key to identify this style when it is removed from the chain.
     */
    private final short key;

    private String fontName;

    /**
     * -1 means unset and falls back to the parent; any value of 0 or more is used as the color.
     */
    private int color = -1;

    /**
     * 0 means unset and falls back to the parent.
     */
    private short fontSize;

    /**
     * Three states: 0 unset (ask the parent), 1 false, 2 true. Italic, underline, strikethrough
     * and pre use the same encoding.
     */
    private byte bold;

    private byte italic;

    private byte underline;

    private byte strikethrough;

    private byte pre;

    //line height
    private byte lineSpacing;

    /**
     * Creates a style that inherits from the given parent. Without a parent the root style with default values is created.
     */
    FontStyle( FontStyle parent, short key )
    {
        this.parent = parent;
        this.key = key;

        // Only the root may have a null parent: the getters ask the parent for unset values, so
        // the root sets every property and ends each lookup.
        if( parent == null )
        {
            // default values for the font style root
            fontName = "SansSerif";
            color = 0x000000;
            fontSize = 240;
            bold = 1;
            italic = 1;
            underline = 1;
            strikethrough = 1;
            pre = 1;
            lineSpacing = 1;
        }
    }

    final String getFontName()
    {
        if( fontName != null )
        {
            return fontName;
        }

        return parent.getFontName();
    }

    final int getFontSize()
    {
        if( fontSize > 0 )
        {
            return fontSize;
        }

        return parent.getFontSize();
    }

    final int getColor()
    {
        if( color >= 0 )
        {
            return color;
        }

        return parent.getColor();
    }

    final boolean isBold()
    {
        if( bold > 0 )
        {
            return bold == 2;
        }

        return parent.isBold();
    }

    final boolean isItalic()
    {
        if( italic > 0 )
        {
            return italic == 2;
        }

        return parent.isItalic();
    }

    final int getStyleFlags()
    {
        // Bit flags: bold 1, italic 2, underline 4, strikethrough 8; for example, bold with
        // underline gives 5.
        return (isBold() ? 1 : 0) + (isItalic() ? 2 : 0) + (isUnderline() ? 4 : 0) + (isStrikethrough() ? 8 : 0);
    }

    boolean isUnderline()
    {
        if( underline > 0 )
        {
            return underline == 2;
        }

        return parent.isUnderline();
    }

    boolean isStrikethrough()
    {
        if( strikethrough > 0 )
        {
            return strikethrough == 2;
        }

        return parent.isStrikethrough();
    }

    final boolean isPre()
    {
        if( pre > 0 )
        {
            return pre == 2;
        }

        return parent.isPre();
    }

    final int getLineSpacing()
    {
        if( lineSpacing > 0 )
        {
            return lineSpacing;
        }

        return parent.getLineSpacing();
    }

    void setFontName( String fontName )
    {
        this.fontName = fontName;
    }

    void setColor( int color )
    {
        this.color = color;
    }

    void setFontSize( int size )
    {
        // Cast to short: sizes above 32767 wrap, and a stored value of 0 or less makes getFontSize
        // use the parent.
        this.fontSize = (short)size;
    }

    void setBold( boolean bold )
    {
        if( bold )
            this.bold = 2;
        else
            this.bold = 1;
    }

    void setItalic( boolean italic )
    {
        if( italic )
            this.italic = 2;
        else
            this.italic = 1;
    }

    void setUnderline( boolean underline )
    {
        if( underline )
            this.underline = 2;
        else
            this.underline = 1;
    }

    void setStrikethrough( boolean strikethrough )
    {
        if( strikethrough )
            this.strikethrough = 2;
        else
            this.strikethrough = 1;
    }

    void setPre( boolean pre )
    {
        if( pre )
            this.pre = 2;
        else
            this.pre = 1;
    }

    void setLineSpacing( int lineSpacing )
    {
        // Cast to byte: values above 127 wrap, and a stored value of 0 or less makes
        // getLineSpacing use the parent.
        this.lineSpacing = (byte)lineSpacing;
    }

    /**
     * Removes the <code>FontStyle</code> with the given key from the chain.
     * 
     * @param key the key of the style to remove
     * @return the parent <code>FontStyle</code> if this one has the key, otherwise this one
     */
    FontStyle withoutKey( short key )
    {
        // Only the first style with the key is removed; returning its parent ends the search, so
        // ancestors with the same key stay.
        if( key == this.key )
            return parent;

        // removes the style from the ascendant <code>FontStyle</code>s
        if( parent != null )
        {
            // Relinks this style past a matching ancestor; the chain is changed in place.
            parent = parent.withoutKey( key );
        }

        return this;
    }

}
