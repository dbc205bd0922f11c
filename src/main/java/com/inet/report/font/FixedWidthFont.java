/*
 * Reports each character's width from a wrapped BaseFont2 as exactly one or two widths of that
 * font's space, so text lays out on a fixed grid. The constructor measures the space once and
 * derives tolerance bands of plus or minus ten percent around the single and double widths.
 * charWidth snaps a measured width into a band, or else decides by code-point range, and caches
 * the result. Ascent, descent and leading are passed straight through from the wrapped font.
 */
package com.inet.report.font;

import com.inet.lib.collections.IntIntMap;

/**
 * BaseFont2 implementation for Mono Fonts. 
 * Mono-width fonts may have characters that are not 
 * really of mono-width.
 * This BaseFont2 implementation returns either the width of a space
 * or its double width for every character,
 * regardless of minute differences.
 */
public final class FixedWidthFont extends BaseFont2 {

    /**
     * Per-character cache of snapped widths, where -1 is the miss value that charWidth tests for.
     */
    private final IntIntMap widthCache = new IntIntMap( 63, -1 );

    private final BaseFont2 baseFont;

    private final int charWidth;

    private final int doubleWidth;

    private final int lowerSpaceBound;

    private final int upperSpaceBound;

    private final int lowerDoubleBound;

    private final int upperDoubleBound;

    public FixedWidthFont( BaseFont2 font ) {
        super( font.getName(), font.getStyle(), font.getSize() );
        baseFont = font;
        charWidth = baseCharWidth( ' ' );
        // Bands are rounded to whole units, so a space of 120 gives 108..132 here and 216..264 for
        // the double width below.
        lowerSpaceBound = Math.round( 0.9F * charWidth );
        upperSpaceBound = Math.round( 1.1F * charWidth );
        doubleWidth = 2 * charWidth;
        lowerDoubleBound = Math.round( 0.9F * doubleWidth );
        upperDoubleBound = Math.round( 1.1F * doubleWidth );

    }

    @Override
    public int measureComplex( String s ) {
        return 0;
    }

    private int baseCharWidth( char c ) {
        return baseFont.charWidth( c );
    }

    @Override
    public final int charWidth( char c ) {
        int aw = widthCache.get( c );
        if( aw == -1 ) {
            aw = baseCharWidth( c );
            // Exact and near matches snap first; with a space of 120, a measured 125 becomes 120
            // and a measured 230 becomes 240.
            if( (aw == charWidth) || (aw == doubleWidth) ) {
                // nothing to do
            } else if( isInRange( aw, lowerSpaceBound, upperSpaceBound ) ) {
                aw = charWidth;
            } else if( isInRange( aw, lowerDoubleBound, upperDoubleBound ) ) {
                aw = doubleWidth;
            } else if( c < 0x1100 ) {
                aw = charWidth;
            } else if( c <= 0x11f9 ) {
                // Hangul Jamo
                aw = doubleWidth;
            } else if( c < 0x266f ) {
                aw = charWidth;
            } else if( c <= 0xff60 ) {
                // wide characters up to the fullwidth forms
                aw = doubleWidth;
            } else if( c <= 0xffdf ) {
                aw = charWidth;
            } else if( c <= 0xffe7 ) {
                aw = doubleWidth;
            } else if( c <= 0xffee ) {
                aw = charWidth;
            } else {
                aw = doubleWidth;
            }
        }
        widthCache.put( c, aw );

        return aw;
    }

    /**
     * Both bounds are inclusive.
     */
    private final boolean isInRange( int aw, int lowerBound, int upperBound ) {
        return (aw >= lowerBound) && (aw <= upperBound);
    }

    @Override
    public final int getAscent() {
        return baseFont.getAscent();
    }

    @Override
    public final int getDescent() {
        return baseFont.getDescent();
    }

    @Override
    public final int getLeading() {
        return baseFont.getLeading();
    }

}
