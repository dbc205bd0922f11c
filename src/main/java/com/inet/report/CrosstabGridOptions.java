package com.inet.report;

import java.io.Serializable;

/**
 * Design grid and size options for a crosstab. By default the grid and labels are shown, autosize
 * is on, and rows and columns are 100.
 */
public class CrosstabGridOptions implements Serializable {

    private final CrossTab context;
    private boolean showGrid = true;
    private boolean showBorders;
    private boolean showLabels = true;
    private int rowHeight = 100;
    private int columnWidth = 100;
    private boolean autoSize = true;
    private boolean uniformCellSize;
    private boolean repeatRowLabels;
    private boolean repeatColumnLabels = true;
    private boolean allowVerticalSplit = true;
    private boolean subdivided;
    private int paddingX;
    private int paddingY;

    CrosstabGridOptions(CrossTab context) {
        this.context = context;
    }

    /**
     * Specifies if a crosstab contains a grid.
     *
     * @param showGrid true to shows grid in design mode, false otherwise
     */
    public void setShowGrid(boolean showGrid) {
        // Both directions are notified, and only on an actual change.
        if (this.showGrid != showGrid) {
            this.showGrid = showGrid;
            context.getListener().relayoutVertical();
            context.getListener().relayoutHorizontal();
        }
    }

    /**
     * @return true if showGrid is enabled in a design mode, false otherwise.
     * @see #setShowGrid(boolean)
     */
    public boolean isShowGrid() {
        return showGrid;
    }

    /**
     * Sets the value of the showBorders property.
     *
     * @param showBorders true to show borders in export mode, false otherwise.
     * @see #isShowBorders()
     */
    public void setShowBorders(boolean showBorders) {
        // showBorders, showLabels and autoSize notify no listener.
        this.showBorders = showBorders;
    }

    /**
     * Gets the value of the showBorders property.
     *
     * @return true to shows all borders in export mode, false otherwise.
     * @see #setShowBorders(boolean)
     */
    public boolean isShowBorders() {
        return showBorders;
    }

    /**
     * Specifies if the crosstab shows labels in export or not.
     *
     * @param showLabels if <code>true</code> crosstab shows labels.
     */
    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    /**
     * Returns <code>true</code> if crosstab shows labels in export.
     *
     * @return if <code>true</code> crosstab shows labels.
     */
    public boolean isShowLabels() {
        return showLabels;
    }

    /**
     * Gets default height for rows.
     *
     * @return the default height for rows from space
     */
    public int getRowHeight() {
        return rowHeight;
    }

    /**
     * Gets default width for columns.
     *
     * @return the default width for columns from space
     */
    public int getColumnWidth() {
        return columnWidth;
    }

    /**
     * Sets default height for rows.
     *
     * @param height a default height for rows
     */
    public void setRowHeight(int height) {
        // Only the rows listener is notified, and only on change.
        if (rowHeight != height) {
            rowHeight = height;
            context.getListener().relayoutVertical();
        }
    }

    /**
     * Sets default width for columns.
     *
     * @param width a default width for columns
     */
    public void setColumnWidth(int width) {
        if (columnWidth != width) {
            columnWidth = width;
            context.getListener().relayoutHorizontal();
        }
    }

    /**
     * Specifies whether the size of the cell are set automatically or not.
     *
     * @param autoSize true to enable autosize, false otherwise.
     */
    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    /**
     * @return true if autoSize is enabled, false otherwise.
     * @see #setAutoSize(boolean)
     */
    public boolean isAutoSize() {
        return autoSize;
    }

    /**
     * If value is true the cell height and width are uniform.
     *
     * @param uniformCellSize the uniform cell size state
     */
    public void setUniformCellSize(boolean uniformCellSize) {
        if (this.uniformCellSize != uniformCellSize) {
            this.uniformCellSize = uniformCellSize;
            CellContainer cellContainer = context.getCells();
            // Skipped when the layout listener is disabled or there are no groups. The cell grid
            // is indexed by row then column, with size rows.size() by columns.size().
            if (context.getListener().isEnabled() && cellContainer.getGroupCount() > 0) {
                int[] widths = new int[context.getColumns().size()];
                int[] heights = new int[context.getRows().size()];
                CrossTabCell cell;
                TextElement el;
                // Every column gets the width of its widest cell and every row the height of its
                // tallest. For example, widths 80 and 120 in one column both become 120. This runs
                // on any change, on or off.
                for (int y = 0; y < heights.length; y++) {
                    for (int x = 0; x < widths.length; x++) {
                        cell = cellContainer.getCell(y, x);
                        for (int i = 0; i < cell.getCellCount(); i++) {
                            el = cell.getCell(i);
                            widths[x] = Math.max(widths[x], el.getWidth());
                            heights[y] = Math.max(heights[y], el.getHeight());
                        }
                    }
                }
                // The listeners are notified after measuring and before the new sizes are applied.
                context.getListener().relayoutHorizontal();
                context.getListener().relayoutVertical();
                for (int y = 0; y < heights.length; y++) {
                    for (int x = 0; x < widths.length; x++) {
                        cell = cellContainer.getCell(y, x);
                        for (int i = 0; i < cell.getCellCount(); i++) {
                            el = cell.getCell(i);
                            el.setWidth(widths[x]);
                            el.setHeight(heights[y]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the uniform size state of the cells.
     *
     * @return the uniform size state of the cells.
     */
    public boolean isUniformCellSize() {
        return uniformCellSize;
    }

    /**
     * @return true if the row labels are repeated on each page
     */
    public boolean isRepeatRowLabels() {
        return repeatRowLabels;
    }

    /**
     * @param repeatRowLabels true to repeat the row labels on each page
     */
    public void setRepeatRowLabels(boolean repeatRowLabels) {
        this.repeatRowLabels = repeatRowLabels;
    }

    /**
     * @return true if the column labels are repeated on each page
     */
    public boolean isRepeatColumnLabels() {
        return repeatColumnLabels;
    }

    /**
     * @param repeatColumnLabels true to repeat the column labels on each page
     */
    public void setRepeatColumnLabels(boolean repeatColumnLabels) {
        this.repeatColumnLabels = repeatColumnLabels;
    }

    /**
     * @return true if a crosstab that is too wide may be split onto further pages
     */
    public boolean isAllowVerticalSplit() {
        return allowVerticalSplit;
    }

    /**
     * @param allowVerticalSplit true to allow splitting a crosstab that is too wide
     */
    public void setAllowVerticalSplit(boolean allowVerticalSplit) {
        this.allowVerticalSplit = allowVerticalSplit;
    }

    /**
     * @return true if the summaries of a cell are placed side by side, false if one below the other
     */
    public boolean isSubdivided() {
        return subdivided;
    }

    /**
     * @param subdivided true to place the summaries of a cell side by side
     */
    public void setSubdivided(boolean subdivided) {
        if (this.subdivided != subdivided) {
            this.subdivided = subdivided;
            context.getListener().relayoutHorizontal();
            context.getListener().relayoutVertical();
        }
    }

    /**
     * @return the horizontal padding of the cells
     */
    public int getPaddingX() {
        return paddingX;
    }

    /**
     * @param paddingX the horizontal padding of the cells
     */
    public void setPaddingX(int paddingX) {
        this.paddingX = paddingX;
        context.getListener().relayoutHorizontal();
    }

    /**
     * @return the vertical padding of the cells
     */
    public int getPaddingY() {
        return paddingY;
    }

    /**
     * @param paddingY the vertical padding of the cells
     */
    public void setPaddingY(int paddingY) {
        this.paddingY = paddingY;
        context.getListener().relayoutVertical();
    }
}
