/*
 * Adapts a BaseFont2, whose metrics are in TWIPs, to the AWT FontMetrics API by dividing each
 * value by 15 and rounding up. Width queries go to the wrapped font's stringWidth and charWidth.
 * Bounds and line-metric requests from strings, iterators or char arrays all funnel into the
 * char-array overloads. ScaledLineMetrics swaps in the scaled ascent, descent, leading and height
 * and takes baseline, underline and strikethrough values from AWT's own metrics. toAwtFont divides
 * the TWIP size by 15 as well, so the AWT font and the scaled numbers share one scale.
 */
package com.inet.report.font;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.text.CharacterIterator;

/**
 * A Font Metric for a BaseFont2 whose TWIP values are divided by 15.
 */
public class ScaledFontMetrics extends FontMetrics {

    private final BaseFont2 font;

    /**
     * Create FontMetric for given Font
     * 
     * @param font base font
     */
    public ScaledFontMetrics( BaseFont2 font ) {
        // The superclass gets an AWT font sized size / 15, e.g. 240 TWIPs gives size 16.
        super( font.toAwtFont() );
        this.font = font;
    }

    /**
     * The AWT font of the underlying font.
     * 
     * @return font
     */
    @Override
    public Font getFont() {
        // A new Font is built on each call from the wrapped font's name, style and size.
        return font.toAwtFont();
    }

    /**
     * The leading of the Font.
     */
    @Override
    public int getLeading() {
        // Rounding up keeps any nonzero TWIP value at least one unit, e.g. 40 / 15 = 2.67 gives 3.
        return (int)Math.ceil( font.getLeading() / 15f );
    }

    /**
     * The Ascent of the font.
     */
    @Override
    public int getAscent() {
        return (int)Math.ceil( font.getAscent() / 15f );
    }

    /**
     * The Descent of the font.
     */
    @Override
    public int getDescent() {
        return (int)Math.ceil( font.getDescent() / 15f );
    }

    /**
     * The Full height of the font. Height
     */
    @Override
    public int getHeight() {
        // The parts are summed before one division, so the height can be below the sum of the
        // separately rounded getters: 200 + 50 + 40 = 290 gives 20, while 14 + 4 + 3 = 21.
        return (int)Math.ceil( (font.getDescent() + font.getAscent() + font.getLeading()) / 15d );
    }

    /**
     * The width of a given string.
     */
    @Override
    public int stringWidth( String s ) {
        // BaseFont2.stringWidth switches to measureComplex for complex-script text, and the total
        // is rounded up only once.
        return (int)Math.ceil( font.stringWidth( s ) / 15f );
    }

    /**
     * The width of given char.
     */
    @Override
    public int charWidth( char ch ) {
        return (int)Math.ceil( font.charWidth( ch ) / 15f );
    }

    /**
     * Returns true if the Font has the same line metrics at every character in a string array.
     */
    @Override
    public boolean hasUniformLineMetrics() {
        // Ascent, descent and leading come from font-wide values, so they do not vary by
        // character.
        return true;
    }

    /**
     * The bounds of a string
     */
    @Override
    public Rectangle2D getStringBounds( char[] a, int off, int len, Graphics g ) {
        // The third parameter is AWT's limit index, not a count, so the character count passed on
        // is limit minus offset.
        int width = charsWidth( a, off, len - off );
        // The top edge sits at -ascent so that y = 0 is the baseline, and the height also includes
        // the leading.
        return new Rectangle2D.Float( 0, -getAscent(), width, getAscent() + getDescent() + getLeading() );
    }

    @Override
    public Rectangle2D getStringBounds( CharacterIterator ci, int start, int end, Graphics g ) {
        int beginIndex = ci.getBeginIndex();
        int endIndex = ci.getEndIndex();
        // These checks reject a range outside the iterator or one whose end precedes its start
        // before any array is allocated.
        if( start < beginIndex ) {
            throw new IndexOutOfBoundsException( "beginIndex: " + start );
        }
        if( end > endIndex ) {
            throw new IndexOutOfBoundsException( "limit: " + end );
        }
        if( start > end ) {
            throw new IndexOutOfBoundsException( "range length: " + (end - start) );
        }
        // The iterated characters are copied into a fresh array, so offset 0 and the array length
        // serve as begin and limit.
        char[] chars = new char[end - start];
        ci.setIndex( start );
        for( int i = 0; i < chars.length; i++ ) {
            chars[i] = ci.current();
            ci.next();
        }
        return getStringBounds( chars, 0, chars.length, g );
    }

    /**
     * The bounds of given string
     */
    @Override
    public Rectangle2D getStringBounds( String s, Graphics g ) {
        // The string's full length is the limit for the char-array overload.
        return getStringBounds( s.toCharArray(), 0, s.length(), g );
    }

    /**
     * The bounds of given substring
     */
    @Override
    public Rectangle2D getStringBounds( String s, int start, int end, Graphics g ) {
        // start and end are passed through as begin and limit over the whole string's characters.
        return getStringBounds( s.toCharArray(), start, end, g );
    }

    @Override
    public LineMetrics getLineMetrics( char[] chars, int start, int end, Graphics g ) {
        // The base implementation measures with the AWT font; only its size-dependent values are
        // replaced by the wrapper.
        return new ScaledLineMetrics( super.getLineMetrics( chars, start, end, g ) );
    }

    @Override
    public LineMetrics getLineMetrics( CharacterIterator ci, int start, int end, Graphics g ) {
        int beginIndex = ci.getBeginIndex();
        int endIndex = ci.getEndIndex();
        if( start < beginIndex ) {
            throw new IndexOutOfBoundsException( "beginIndex: " + start );
        }
        if( end > endIndex ) {
            throw new IndexOutOfBoundsException( "limit: " + end );
        }
        if( start > end ) {
            throw new IndexOutOfBoundsException( "range length: " + (end - start) );
        }
        char[] chars = new char[end - start];
        ci.setIndex( start );
        for( int i = 0; i < chars.length; i++ ) {
            chars[i] = ci.current();
            ci.next();
        }
        // The copy starts at 0, so its length is the limit.
        return getLineMetrics( chars, 0, chars.length, g );
    }

    @Override
    public LineMetrics getLineMetrics( String str, Graphics context ) {
        return getLineMetrics( str.toCharArray(), 0, str.length(), context );
    }

    @Override
    public LineMetrics getLineMetrics( String str, int beginIndex, int limit, Graphics context ) {
        return getLineMetrics( str.toCharArray(), beginIndex, limit, context );
    }

    /**
     * LineMetrics with the scaled ascent, descent, leading and height of the outer metrics.
     *
     */
    private class ScaledLineMetrics extends LineMetrics {

        /**
         * Supplies every value that this class does not scale itself.
         */
        private LineMetrics delegate;

        public ScaledLineMetrics( LineMetrics delegate ) {
            this.delegate = delegate;
        }

        @Override
        public int getNumChars() {
            return delegate.getNumChars();
        }

        @Override
        public float getAscent() {
            // Calls the outer instance, so the result is the rounded-up integer ascent widened to
            // float.
            return ScaledFontMetrics.this.getAscent();
        }

        @Override
        public float getDescent() {
            return ScaledFontMetrics.this.getDescent();
        }

        @Override
        public float getLeading() {
            return ScaledFontMetrics.this.getLeading();
        }

        @Override
        public float getHeight() {
            return ScaledFontMetrics.this.getHeight();
        }

        @Override
        public int getBaselineIndex() {
            // Baseline data comes unchanged from the AWT line metrics built at size / 15.
            return delegate.getBaselineIndex();
        }

        @Override
        public float[] getBaselineOffsets() {
            return delegate.getBaselineOffsets();
        }

        @Override
        public float getStrikethroughOffset() {
            // Strikethrough and underline geometry are also taken from the AWT line metrics.
            return delegate.getStrikethroughOffset();
        }

        @Override
        public float getStrikethroughThickness() {
            return delegate.getStrikethroughThickness();
        }

        @Override
        public float getUnderlineOffset() {
            return delegate.getUnderlineOffset();
        }

        @Override
        public float getUnderlineThickness() {
            return delegate.getUnderlineThickness();
        }
    }

}
