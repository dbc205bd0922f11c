/*
 * Measures a font as it would be drawn with rotated glyphs. With orientation 2, widths are those
 * of the wrapped font; any other value gives each char the line height, ascent plus descent.
 * Vertical metrics and displayability pass through unchanged.
 */
package com.inet.report.font;

/**
 * A font whose glyphs are drawn rotated, as in vertical text. A glyph rotated by 90 or 270 degrees advances by the
 * line height, one rotated by 180 degrees by its width.
 */
public class FontWrapper extends BaseFont2 {

    private final BaseFont2 font;

    private final int glyphOrientation;

    /**
     * @param font the font of the glyphs
     * @param glyphOrientation 1 for 90, 2 for 180 and 3 for 270 degrees
     */
    public FontWrapper( BaseFont2 font, int glyphOrientation ) {
        super( font.getName(), font.getStyle(), font.getSize() );
        this.font = font;
        this.glyphOrientation = glyphOrientation;
    }

    /**
     * @return the font of the glyphs
     */
    public BaseFont2 getWrappedFont() {
        return font;
    }

    @Override
    public int charWidth( char ch ) {
        // Any value but 2, including 0 or values above 3, takes the line-height branch.
        return glyphOrientation == 2 ? font.charWidth( ch ) : font.getAscent() + font.getDescent();
    }

    @Override
    public int measureComplex( String text ) {
        // Example: ascent 180 and descent 40 make 5 chars 5 × 220 = 1100 wide.
        return glyphOrientation == 2 ? font.measureComplex( text ) : text.length() * charWidth( ' ' );
    }

    @Override
    public int getAscent() {
        return font.getAscent();
    }

    @Override
    public int getDescent() {
        return font.getDescent();
    }

    @Override
    public int getLeading() {
        return font.getLeading();
    }

    @Override
    public boolean canDisplay( char c ) {
        return font.canDisplay( c );
    }
}
