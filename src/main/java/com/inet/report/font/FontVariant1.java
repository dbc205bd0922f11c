/*
 * Wraps a resolved font and forwards char width, string measuring and displayability to it, so a
 * styled variant measures exactly like its base. Everything else comes from BaseFont, which is
 * built from the same base.
 */
package com.inet.report.font;

/**
 * A styled version of a resolved font that takes its char widths from it.
 */
public class FontVariant1 extends BaseFont {

    private final BaseFont2 base;

    /**
     * @param base the resolved font
     */
    public FontVariant1( BaseFont2 base ) {
        super( base );
        this.base = base;
    }

    @Override
    public int charWidth( char ch ) {
        return base.charWidth( ch );
    }

    @Override
    public int measureComplex( String text ) {
        return base.measureComplex( text );
    }

    @Override
    public boolean canDisplay( char c ) {
        return base.canDisplay( c );
    }
}
