package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.awt.FontMetrics;

@InternalApi
public interface FontInfo {

    /**
     * @param fontSize
     * @return the width of the space glyph in this font with the given
     *         font-size.
     */
    double getWSWidth( float fontSize );

    /**
     * Whether the font has a glyph for the space character. A font without one gives a negative width from
     * {@link #getWSWidth(float)}.
     * @return true if the font has a space glyph
     */
    default boolean hasWhiteSpace() {
        return getWSWidth( 10 ) > 0;
    }

    /**
     * Unlike getWSWidth, the metric methods take the font size as an int.
     */
    public FontMetrics getMetrics( int fontSize );

    public float getAscend( int fontSize );

    /**
     * Returns the font family name.
     * @return font.getFamily() or font.getName();
     */
    public String getFamilyName();

    /**
     * Returns the font style.
     * @return font.getStyle()
     */
    public int getStyle();

    /**
     * Returns the font name.
     * @return font.getName()
     */
    public String getFontName();

    /**
     * Returns the name of the font that is really used to draw, e.g. a replacement of a font that is not embedded.
     * @return the font name; by default {@link #getFontName()}
     */
    default String getActualFontName() {
        return getFontName();
    }

    /**
     * Redeclaring equals and hashCode here does not oblige implementations to override them; the
     * versions from Object already satisfy the interface.
     */
    public boolean equals( Object obj );

    public int hashCode();
}
