package com.inet.report.font;

/**
 * Properties of a Font<br>
 */
public class FontKey {

    /**
     * The base font.
     */
    private final BaseFont2 font;

    /**
     * The font color, RGB
     */
    private final int size;

    /**
     * The style combining bold (1), italic (2), underline (4) and strikethrough (8)
     */
    private final int style;

    /**
     * Create font
     * 
     * @param font the BaseFont
     * @param size the font color, RGB
     * @param style combining bold (1), italic (2), underline (4) and strikethrough (8)
     */
    public FontKey( BaseFont2 font, int size, int style ) {
        this.font = font;
        this.size = size;
        this.style = style;
    }

    /**
     * Determine if the FontKey is matching to given BaseFont, size and style
     * 
     * @param font base font
     * @param size of font
     * @param reserved ignored
     * @param style of font
     * @return the matching result
     */
    public final boolean matches( final BaseFont2 font, final int size, final int reserved, final int style ) {
        // Compares the base font by identity, unlike equals, which uses BaseFont2.equals. The
        // reserved argument plays no part in the match.
        return this.font == font && this.size == size && this.style == style;
    }

    /**
     * Compare two FontKeys based on font, size and style
     * 
     * @param o object
     * @return matching result
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals( final Object o ) {
        if( o == this ) {
            return true;
        }
        if( o instanceof FontKey ) {
            FontKey f = (FontKey)o;
            // Uses the same three fields as hashCode, so equal keys always hash alike.
            return f.font.equals( font ) && f.size == size && f.style == style;
        }
        return false;
    }

    /**
     * Hashcode
     * 
     * @return hashcode
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode() {
        // XOR of size, style and the font hash, matching the fields compared in equals.
        return size ^ style ^ font.hashCode();
    }

    /**
     * Get the font of the FontKey
     * 
     * @return the font
     */
    public final BaseFont2 getFont() {
        return this.font;
    }

    /**
     * Get the font style
     * 
     * @return the font style
     */
    public final int getStyle() {
        return this.style;
    }

    /**
     * Get the font color
     * 
     * @return the color, RGB
     */
    public final int getSize() {
        return this.size;
    }

    /**
     * @return true if the strikethrough style bit is set
     */
    public final boolean isStrikethrough() {
        // Style bits are 1 bold, 2 italic, 4 underline and 8 strikethrough, e.g. style 5 is bold
        // and underlined.
        return (style & 8) > 0;
    }

    /**
     * @return true if the underline style bit is set
     */
    public final boolean isUnderline() {
        return (style & 4) > 0;
    }

    /**
     * @return true if italic bit is set
     */
    public final boolean isItalic() {
        return (style & 2) > 0;
    }

    /**
     * @return true if bold bit is set
     */
    public final boolean isBold() {
        return (style & 1) > 0;
    }
}
