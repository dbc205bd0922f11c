/*
 * Holds four fixed line metrics of a font, set once in the constructor and only read afterwards.
 * The height is stored as given, not computed from ascent, descent and leading, so the caller must
 * pass values that agree with each other.
 */
package com.inet.pdfc.plugin.docxparser.document.paragraph;

/**
 * The line metrics of a font in twips: height, ascent, descent and leading.
 */
public class Bounds {

    /**
     * No checks are made, so negative or NaN values are kept as passed.
     */
    private final double height;

    private final double ascent;

    private final double descent;

    private final double leading;

    /**
     * Create the metrics.
     * @param height the line height
     * @param ascent the distance from the top of the line to the baseline
     * @param descent the distance from the baseline to the bottom of the glyphs
     * @param leading the space below the descent up to the next line
     */
    public Bounds( double height, double ascent, double descent, double leading ) {
        this.height = height;
        this.ascent = ascent;
        this.descent = descent;
        this.leading = leading;
    }

    /**
     * @return the line height
     */
    public double getHeight() {
        return height;
    }

    /**
     * @return the distance from the top of the line to the baseline
     */
    public double getAscent() {
        return ascent;
    }

    /**
     * @return the distance from the baseline to the bottom of the glyphs
     */
    public double getDescent() {
        return descent;
    }

    /**
     * @return the space below the descent up to the next line
     */
    public double getLeading() {
        return leading;
    }
}
