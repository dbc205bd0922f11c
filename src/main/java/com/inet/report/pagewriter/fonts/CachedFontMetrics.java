package com.inet.report.pagewriter.fonts;

import com.inet.report.font.BaseFont2;

/**
 * Translates font data into a font metrics object usable by the framework.
 * These font metrics are tied to a given font size.
 *
 */
public class CachedFontMetrics extends BaseFont2
{

    private final int ascent;

    private final int descent;

    private final int capHeight;

    private FontData fontData;

    public CachedFontMetrics( FontData fontData, String name, int style, int size )
    {
        super( name, style, size );
        this.fontData = fontData;
        // Scales the font data values by size / 1000 and rounds halves up for non-negative values.
        // For example, ascent 718 at size 12 gives (8616 + 500) / 1000 = 9.
        ascent = ( fontData.getAscent() * size + 500 ) / 1000;
        capHeight = ( fontData.getCapHeight() * size + 500 ) / 1000;
        descent = ( fontData.getDescent() * size + 500 ) / 1000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int charWidth( char ch )
    {
        // Uses the same scaling as the constructor, computed on every call rather than cached.
        return ( fontData.getCharWidth( ch ) * getSize() + 500 ) / 1000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getAscent()
    {
        return ascent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getDescent()
    {
        return descent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getLeading()
    {
        return capHeight;
    }

    /**
     * Complex text is not measured; always returns 0.
     */
    @Override
    public int measureComplex( String text )
    {

        return 0;
    }
}
