package com.inet.report.crosstab.layout;

import com.inet.report.GridLineFormat;

/**
 * This class describes style attributes to be applied to elements placed in a layout grid.
 */
public class GridStyle {

    /**
     * All fields are final. LayoutGrid copies the spacings and repeat counts once, when it is
     * built.
     */
    private final int columnRepeat;

    private final int rowRepeat;

    private final int padding;

    private final boolean centered;

    private final GridLineFormat leftBorder;

    private final GridLineFormat rightBorder;

    private final GridLineFormat topBorder;

    private final GridLineFormat bottomBorder;

    private final GridLineFormat outerStartBorder;

    private final GridLineFormat outerEndBorder;

    private final boolean merged;

    private final int horizontalSpacing;

    private final int verticalSpacing;

    private final boolean ignoreWidths;

    /**
     * Initializes the object.
     *
     * @param columnRepeat
     *            the column repeat count
     * @param rowRepeat
     *            the row repeat count
     * @param padding
     *            the padding
     * @param centered
     *            the centered flag
     * @param leftBorder
     *            the left border, <code>null</code> for none.
     * @param rightBorder
     *            the right border, <code>null</code> for none.
     * @param topBorder
     *            the top border, <code>null</code> for none.
     * @param bottomBorder
     *            the bottom border, <code>null</code> for none.
     * @param outerStartBorder
     *            the outer start border, <code>null</code> for none.
     * @param outerEndBorder
     *            the outer end border, <code>null</code> for none.
     * @param merged
     *            the merged flag
     * @param horizontalSpacing
     *            the horizontal spacing between cells.
     * @param verticalSpacing
     *            the vertical spacing between cells.
     * @param ignoreWidths returns always zero border width.
     */
    public GridStyle( int columnRepeat, int rowRepeat, int padding, boolean centered, GridLineFormat leftBorder,
            GridLineFormat rightBorder, GridLineFormat topBorder, GridLineFormat bottomBorder,
            GridLineFormat outerStartBorder, GridLineFormat outerEndBorder, boolean merged, int horizontalSpacing,
            int verticalSpacing, boolean ignoreWidths ) {
        this.columnRepeat = columnRepeat;
        this.rowRepeat = rowRepeat;
        this.padding = padding;
        this.centered = centered;
        this.leftBorder = leftBorder;
        this.rightBorder = rightBorder;
        this.topBorder = topBorder;
        this.bottomBorder = bottomBorder;
        this.outerStartBorder = outerStartBorder;
        this.outerEndBorder = outerEndBorder;
        this.merged = merged;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.ignoreWidths = ignoreWidths;
    }

    /**
     * Treats style 0 the same as no border, so callers only ever see null or a border with a
     * non-zero style.
     */
    static GridLineFormat nonEmptyBorder( GridLineFormat border ) {
        if( border != null && border.style != 0 ) {
            return border;
        }
        return null;
    }

    int getBorderWidth( GridLineFormat border ) {
        // The width is 0 for null and style-0 borders, and always when ignoreWidths is set. For
        // example, a style-0 border of width 3 reports 0.
        if( !ignoreWidths && border != null && border.style != 0 ) {
            return border.width;
        }
        return 0;
    }

    /**
     * Unlike the width getters, these never consult ignoreWidths, so a border may be returned
     * while its width reads 0.
     */
    GridLineFormat getLeftBorder() {
        return nonEmptyBorder( leftBorder );
    }

    GridLineFormat getRightBorder() {
        return nonEmptyBorder( rightBorder );
    }

    GridLineFormat getTopBorder() {
        return nonEmptyBorder( topBorder );
    }

    GridLineFormat getBottomBorder() {
        return nonEmptyBorder( bottomBorder );
    }

    int getLeftBorderWidth() {
        return getBorderWidth( leftBorder );
    }

    int getRightBorderWidth() {
        return getBorderWidth( rightBorder );
    }

    int getTopBorderWidth() {
        return getBorderWidth( topBorder );
    }

    int getBottomBorderWidth() {
        return getBorderWidth( bottomBorder );
    }

    int getOuterStartBorderWidth() {
        return getBorderWidth( outerStartBorder );
    }

    int getOuterEndBorderWidth() {
        return getBorderWidth( outerEndBorder );
    }

    GridLineFormat getOuterStartBorder() {
        return nonEmptyBorder( outerStartBorder );
    }

    GridLineFormat getOuterEndBorder() {
        return nonEmptyBorder( outerEndBorder );
    }

    boolean isMerged() {
        return merged;
    }

    int getHorizontalSpacing() {
        return horizontalSpacing;
    }

    int getVerticalSpacing() {
        return verticalSpacing;
    }

    int getPadding() {
        return padding;
    }

    boolean isCentered() {
        return centered;
    }

    /**
     * LayoutGrid multiplies its stored column and row counts by these repeat values.
     */
    public int getColumnRepeat() {
        return columnRepeat;
    }

    public int getRowRepeat() {
        return rowRepeat;
    }

    public boolean isIgnoreWidths() {
        return ignoreWidths;
    }

}
