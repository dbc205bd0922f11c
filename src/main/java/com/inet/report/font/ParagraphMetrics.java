package com.inet.report.font;

import com.inet.report.ParagraphFormat;
import com.inet.report.ParagraphIndents;

/**
 * Container class for a collection of properties that determine how lines in a paragraph should display.
 */
public class ParagraphMetrics {

    private final int firstLineIndent;

    private final int leftIndent;

    private final int rightIndent;

    private final int spaceBefore;

    private final double lineSpacing;

    protected ParagraphMetrics( int firstLineIndent, int leftIndent, int rightIndent, int spaceBefore,
            double lineSpacing ) {
        // All values are final, so an instance is fixed once built. readFrom is the public way to
        // create one.
        this.firstLineIndent = firstLineIndent;
        this.leftIndent = leftIndent;
        this.rightIndent = rightIndent;
        this.spaceBefore = spaceBefore;
        this.lineSpacing = lineSpacing;
    }

    /**
     * Create a ParagraphMetrics based on the parameters in a ParagraphFormat.
     * 
     * @param format Format of the paragraph.
     * @return the metrics
     */
    public static ParagraphMetrics readFrom( ParagraphFormat format ) {
        int firstLineIndent = ParagraphIndents.getFirstLineIndent( format );
        int leftIndent = ParagraphIndents.getLeftIndent( format );
        int rightIndent = ParagraphIndents.getRightIndent( format );
        // The value kept as spaceBefore is the format's absolute line spacing, and getSpaceBefore
        // returns exactly that value.
        int spaceBefore = ParagraphIndents.getLineSpacingAbsolute( format );
        // A factor relative to the default line height, kept separately from the absolute value
        // above.
        double lineSpacing = ParagraphIndents.getLineSpacingRelative( format );
        return new ParagraphMetrics( firstLineIndent, leftIndent, rightIndent, spaceBefore, lineSpacing );
    }

    /**
     * The size of the indentation to be used with the first line of this paragraph.
     * 
     * @return the indentation of the first row
     */
    public int getFirstLineIndent() {
        return firstLineIndent;
    }

    /**
     * The size of the indentation to be used on the left side of the paragraph.
     * 
     * @return the indentation to the left
     */
    public int getLeftIndent() {
        return leftIndent;
    }

    /**
     * The size of the indentation to be used on the right side of the paragraph.
     * 
     * @return the indentation to the right
     */
    public int getRightIndent() {
        return rightIndent;
    }

    /**
     * The absolute line spacing of this paragraph.
     * 
     * @return the space before
     */
    public int getSpaceBefore() {
        return spaceBefore;
    }

    /**
     * The line spacing of the paragraph relative to the default line height.
     * 
     * @return the line spacing
     */
    public double getLineSpacing() {
        return lineSpacing;
    }

    /**
     * The line spacing rule of the paragraph; the same value as {@link #getSpaceBefore()}.
     * 
     * @return the rule
     */
    public int getRule() {
        return spaceBefore;
    }

    /**
     * The line spacing factor of the paragraph; the same value as {@link #getLineSpacing()}.
     * 
     * @return the factor
     */
    public double getFactor() {
        return lineSpacing;
    }

}
