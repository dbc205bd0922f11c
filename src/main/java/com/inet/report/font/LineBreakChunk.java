/*
 * Marks the start of a line with flags set by the layout and passes on the indents and spacing of
 * the paragraph metrics, with neutral defaults when there are none. Several queries are derived
 * from the flags: a soft break neither starts a paragraph, nor was forced, nor belongs to an empty
 * paragraph, and isImplicit, isWrapped and isInline all report that same value. A line break
 * carries no text or font of its own.
 */
package com.inet.report.font;

/**
 * The break at the start of a line, with the metrics of the paragraph the line belongs to.
 */
public class LineBreakChunk extends Chunk2 {

    /**
     * May be null; each metric getter then returns a default instead of reading it.
     */
    private final ParagraphMetrics metrics;

    private boolean inserted;

    private boolean paragraphStart;

    private boolean paragraphEnd;

    private boolean emptyLine;

    private boolean spaceOnly;

    private boolean forcePushed;

    /**
     * Null unless set; the line breaker sets a single space here for the break it puts before a
     * line that follows a wrap.
     */
    private String label;

    /**
     * Creates a line break.
     *
     * @param metrics the metrics of the paragraph, or null for none
     */
    public LineBreakChunk( ParagraphMetrics metrics ) {
        this.metrics = metrics;
        this.chunkType = CHUNK_TYPE_2;
    }

    /**
     * @param inserted true if the layout inserted the break at the start of a line that had none
     */
    public void setInserted( boolean inserted ) {
        // The line breaker sets this for the break it puts at the front of a line after a wrap
        // that trimmed a space.
        this.inserted = inserted;
    }

    /**
     * @return true if the layout inserted the break at the start of a line that had none
     */
    public boolean isLineStart() {
        // Reports the inserted flag, which is false until setInserted is called.
        return inserted;
    }

    /**
     * @param paragraphStart true if the line starts a paragraph
     */
    public void setParagraphStart( boolean paragraphStart ) {
        this.paragraphStart = paragraphStart;
    }

    /**
     * @return true if the line starts a paragraph
     */
    public boolean isFirstLine() {
        return paragraphStart;
    }

    /**
     * @param paragraphEnd true if the line ends a paragraph
     */
    public void setParagraphEnd( boolean paragraphEnd ) {
        this.paragraphEnd = paragraphEnd;
    }

    /**
     * @return true if the line ends a paragraph
     */
    public boolean isLastLine() {
        return paragraphEnd;
    }

    /**
     * @param emptyLine true for the break of an empty paragraph
     */
    public void setEmptyLine( boolean emptyLine ) {
        // An empty paragraph's break is never soft, because this flag also counts against
        // isSoftBreak.
        this.emptyLine = emptyLine;
    }

    /**
     * @return true for the break of an empty paragraph
     */
    public boolean isOnlyLineBreak() {
        return emptyLine;
    }

    /**
     * @param spaceOnly true for a break that only starts a line with another alignment
     */
    public void setSpaceOnly( boolean spaceOnly ) {
        this.spaceOnly = spaceOnly;
    }

    /**
     * @return true for a break that only starts a line with another alignment
     */
    public boolean isAlignmentChanger() {
        return spaceOnly;
    }

    /**
     * @param forcePushed true for a break that the layout added for an empty paragraph or a change of alignment
     */
    public void setForcePushed( boolean forcePushed ) {
        // Counts against isSoftBreak and is the value that isBold reports.
        this.forcePushed = forcePushed;
    }

    /**
     * @return true if the break only wraps the text of a paragraph into the next line
     */
    public boolean isSoftBreak() {
        // Example: the break inserted after a wrap has none of the three flags set, so it is soft;
        // a break given setParagraphStart(true) never is.
        return !paragraphStart && !forcePushed && !emptyLine;
    }

    /**
     * @return the indent of the first line of the paragraph
     */
    public int getFirstLineIndent() {
        // Like the other indent getters, this gives 0 when there are no metrics.
        return metrics == null ? 0 : metrics.getFirstLineIndent();
    }

    /**
     * @return the left indent of the paragraph
     */
    public int getLeftIndent() {
        return metrics == null ? 0 : metrics.getLeftIndent();
    }

    /**
     * @return the right indent of the paragraph
     */
    public int getRightIndent() {
        return metrics == null ? 0 : metrics.getRightIndent();
    }

    /**
     * @return the absolute line spacing of the paragraph
     */
    public int getSpaceBefore() {
        return metrics == null ? 0 : metrics.getSpaceBefore();
    }

    /**
     * @return the line spacing of the paragraph relative to the line height
     */
    public double getLineSpacing() {
        // 1 stands for spacing equal to the line height, used when there are no metrics.
        return metrics == null ? 1 : metrics.getLineSpacing();
    }

    /**
     * @return true if the break only wraps the text into the next line
     */
    public boolean isImplicit() {
        return isSoftBreak();
    }

    /**
     * @return true if the break only wraps the text into the next line
     */
    public boolean isWrapped() {
        return isSoftBreak();
    }

    /**
     * @return true if the line continues the paragraph of the line before
     */
    public boolean isInline() {
        return isSoftBreak();
    }

    /**
     * @return true if the line must stay together with the next one: it does not end its paragraph
     */
    public boolean isKeepTogether() {
        // Also true when setParagraphEnd was never called, since the flag starts as false.
        return !paragraphEnd;
    }

    /**
     * @return true for a break that the layout added for an empty paragraph or a change of alignment
     */
    public boolean isBold() {
        // Reports only the forcePushed flag.
        return forcePushed;
    }

    /**
     * @param label the text written before the line, or null
     */
    public void setLabel( String label ) {
        this.label = label;
    }

    /**
     * @return the text written before the line, or null: the space that a wrap trimmed from the end of the line before
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the left indent of the paragraph in twips, or Integer.MIN_VALUE if the paragraph has no metrics
     */
    public int getIndentTwips() {
        // Unlike getLeftIndent, which gives 0 without metrics, this returns Integer.MIN_VALUE, so
        // a missing indent can be told apart from a zero one.
        return metrics == null ? Integer.MIN_VALUE : metrics.getLeftIndent();
    }

    /**
     * @return the indent relative to the list level when the paragraph has no metrics: none
     */
    public int getIndentScale() {
        // Always 0, whatever the metrics.
        return 0;
    }

    /**
     * @return false: a line break carries no text of its own
     */
    public boolean hasText() {
        return false;
    }

    /**
     * @return the text of the line break, which is empty
     */
    public String getText() {
        return "";
    }

    /**
     * @return the font of the text of the line break; it has none
     */
    public FontKey getFont() {
        // Always null, so no font data can be read from a line break.
        return null;
    }

    @Override
    public String toString() {
        return "LineBreakChunk[first=" + paragraphStart + ", last=" + paragraphEnd + "]";
    }
}
