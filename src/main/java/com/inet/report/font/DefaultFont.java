/*
 * Measures text for a registered font from file metrics given in 1/1000 of the font size, scaling
 * each value to TWIPs of the font size with rounding. Char widths, ascent, descent and leading all
 * pass through the same scale. The metrics object also decides whether the font counts as embedded
 * and whether its measures may be cached.
 */
package com.inet.report.font;

import com.inet.report.config.font2.FontMetrics2;
import com.inet.report.config.font2.TrueTypeSubsetWriter;

/**
 * A font of the font registry, measured with the metrics of its font file.
 */
public class DefaultFont extends BaseFont2 {

    private final FontMetrics2 metrics;

    /**
     * Creates a font for the metrics of a font file.
     *
     * @param metrics the metrics of the font file, in 1/1000 of the font size
     * @param name the font name
     * @param style the style flags
     * @param size the font size in TWIPs
     */
    public DefaultFont( FontMetrics2 metrics, String name, int style, int size ) {
        super( name, style, size );
        this.metrics = metrics;
    }

    /**
     * @return the metrics of the font file, a {@link TrueTypeSubsetWriter} if the file was loaded for embedding
     */
    public FontMetrics2 getSubsetWriter() {
        return metrics;
    }

    @Override
    public boolean isEmbedded() {
        // Both must hold: the metrics were loaded for embedding, and their font instance reports
        // itself embedded.
        return metrics instanceof TrueTypeSubsetWriter && metrics.getFontInstance().isEmbedded();
    }

    /**
     * @return the style of the font file itself
     */
    public int getEmbeddedStyle() {
        return metrics.getFontInstance().getStyle();
    }

    /**
     * @return true if the measures of the font do not change
     */
    public boolean isCacheable() {
        return metrics.isCacheable();
    }

    @Override
    public boolean canDisplay( char c ) {
        return metrics.canDisplay( c );
    }

    @Override
    public int charWidth( char ch ) {
        return scale( metrics.getCharWidth( ch ) );
    }

    @Override
    public int measureComplex( String text ) {
        // Raw widths are summed first and scaled once, so rounding happens only once. At size 190,
        // three chars of 333 give 190, where scaling each char to 63 would give 189.
        int width = 0;
        for( int i = 0; i < text.length(); i++ ) {
            width += metrics.getCharWidth( text.charAt( i ) );
        }
        return scale( width );
    }

    @Override
    public int getAscent() {
        return scale( metrics.getAscent() );
    }

    @Override
    public int getDescent() {
        return scale( metrics.getDescent() );
    }

    @Override
    public int getLeading() {
        return scale( metrics.getLeading() );
    }

    private int scale( int value ) {
        // Rounds half up: a width of 556 at size 240 gives (133440 + 500) / 1000 = 133.
        return (value * getSize() + 500) / 1000;
    }
}
