/*
 * Adapts one Java Font to FontInfo. Every size-dependent query derives a copy of the font at the
 * asked size and measures that copy, while the name, family and style come straight from the
 * wrapped font. Equality and hash follow the wrapped font.
 */
package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;

/**
 * A {@link FontInfo} of a Java font, e.g. for text that a parser lays out itself.
 */
@InternalApi
public class AWTFontInfo implements FontInfo {

    /**
     * A null transform means identity, and anti-aliasing and fractional metrics are on, so widths
     * and ascents are fractional and device independent.
     */
    private static final FontRenderContext FRC = new FontRenderContext( null, true, true );

    private final Font font;

    /**
     * Create a font info.
     * @param font the font
     */
    public AWTFontInfo( Font font ) {
        this.font = font;
    }

    @Override
    public double getWSWidth( float fontSize ) {
        return font.deriveFont( fontSize ).getStringBounds( " ", FRC ).getWidth();
    }

    @Override
    public FontMetrics getMetrics( int fontSize ) {
        // Only this metric goes through the default toolkit instead of FRC.
        return Toolkit.getDefaultToolkit().getFontMetrics( font.deriveFont( (float)fontSize ) );
    }

    @Override
    public float getAscend( int fontSize ) {
        // The ascent is read from the line metrics of "X" at the derived size.
        return font.deriveFont( (float)fontSize ).getLineMetrics( "X", FRC ).getAscent();
    }

    @Override
    public String getFamilyName() {
        return font.getFamily();
    }

    @Override
    public int getStyle() {
        return font.getStyle();
    }

    @Override
    public String getFontName() {
        return font.getFontName();
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof AWTFontInfo && font.equals( ( (AWTFontInfo)obj ).font );
    }

    @Override
    public int hashCode() {
        return font.hashCode();
    }
}
