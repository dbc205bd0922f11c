package com.inet.report.crosstab.layout;

import com.inet.report.CellLineFormat;
import com.inet.report.GridLineFormat;

import java.awt.Insets;
import java.io.PrintStream;
import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * Each column width and row height is split into a leading part, a middle part and a trailing
 * part. The fit methods raise these parts, and applyExtras adds them into the totals.
 */
abstract class LayoutGrid {
    /**
     * The style of this grid, can be <code>null</code>.
     */
    private final GridStyle style;
    /**
     * The width of each column in the grid.
     */
    private int[] columnWidths;
    /**
     * The height of each row in the grid.
     */
    private int[] rowHeights;
    /**
     * The top part of each row height.
     */
    private int[] rowTopSizes;
    /**
     * The left part of each column width.
     */
    private int[] columnLeftSizes;
    /**
     * The bottom part of each row height.
     */
    private int[] rowBottomSizes;
    /**
     * The right part of each column width.
     */
    private int[] columnRightSizes;
    /**
     * The middle part of each column width.
     */
    private int[] columnExtras;
    /**
     * The middle part of each row height.
     */
    private int[] rowExtras;
    /**
     * The next four attributes are derived from {@link #style} and are stored for simpler access.
     */
    private int horizontalSpacing;
    private int verticalSpacing;
    private int rowRepeat = 1;
    private int columnRepeat = 1;
    /**
     * The layout options passed along by the owning crosstab.
     */
    private CrosstabLayout options;
    /**
     * The fill-empty flag of the options, <code>false</code> without options.
     */
    private final boolean fillEmpty;
    /**
     * The index offset of the options, -1 without options.
     */
    private final int anchor;

    /**
     * Creates the grid with the given style.
     *
     *
     * @param style
     *            The style to apply, can be <code>null</code>
     * @param options
     *            The layout options, can be <code>null</code>
     */
    LayoutGrid( GridStyle style, CrosstabLayout options ) {
        // Without a style, the spacings stay 0 and the repeat counts stay 1.
        this.style = style;
        this.options = options;
        if( style != null ) {
            horizontalSpacing = style.getHorizontalSpacing();
            verticalSpacing = style.getVerticalSpacing();
            rowRepeat = style.getRowRepeat();
            columnRepeat = style.getColumnRepeat();
        }
        if( options != null ) {
            this.fillEmpty = options.tracksIndex();
            this.anchor = options.getIndexOffset();
        } else {
            fillEmpty = false;
            anchor = -1;
        }
    }

    abstract void measureColumns();

    abstract void measureRows();

    public void applyExtras() {
        // Overwrites every total with the sum of its parts; for example, left 4, extra 10 and
        // right 6 give 20. The part arrays must match the totals in length. allocateColumns and
        // allocateRows ensure this, but setColumnWidths and setRowHeights replace only the totals.
        if( columnWidths != null ) {
            for( int i = 0; i < columnWidths.length; i++ ) {
                columnWidths[i] = columnLeftSizes[i] + columnExtras[i] + columnRightSizes[i];
            }
        }
        if( rowHeights != null ) {
            for( int i = 0; i < rowHeights.length; i++ ) {
                rowHeights[i] = rowTopSizes[i] + rowExtras[i] + rowBottomSizes[i];
            }
        }
    }

    /**
     * The fit methods only ever raise a size, so each row and column ends up with the maximum over
     * its cells. The top part includes the top border width and, for spaced cells, the vertical
     * spacing; for example, 12 + 1 + 4 gives 17.
     */
    void fitRowTop( CrosstabElementCell cell, int row ) {
        int top = cell.measureTopHeight( (CellLineFormat)cell.createElement() ) + cell.getTopBorderWidth();
        if( cell.isTopSpaced() ) {
            top += verticalSpacing;
        }
        if( rowTopSizes[row] < top ) {
            rowTopSizes[row] = top;
        }
    }

    void fitColumnLeft( CrosstabElementCell cell, int column ) {
        int left = cell.measureBottomHeight( (CellLineFormat)cell.createElement() ) + cell.getLeftBorderWidth();
        if( cell.isLeftSpaced() ) {
            left += horizontalSpacing;
        }
        if( columnLeftSizes[column] < left ) {
            columnLeftSizes[column] = left;
        }
    }

    /**
     * Bottom and right parts add spacing but no border width.
     */
    void fitRowBottom( CrosstabElementCell cell, int row ) {
        int bottom = cell.measureRowHeight( (CellLineFormat)cell.createElement() );
        if( cell.isBottomSpaced() ) {
            bottom += verticalSpacing;
        }
        if( rowBottomSizes[row] < bottom ) {
            rowBottomSizes[row] = bottom;
        }
    }

    void fitColumnRight( CrosstabElementCell cell, int column ) {
        int right = cell.measureColumnWidth( (CellLineFormat)cell.createElement() );
        if( cell.isRightSpaced() ) {
            right += horizontalSpacing;
        }
        if( columnRightSizes[column] < right ) {
            columnRightSizes[column] = right;
        }
    }

    void fitColumnExtra( CrosstabElementCell cell, int column ) {
        raiseColumnExtra( cell.getElementWidth(), column );
    }

    void fitRowExtra( CrosstabElementCell cell, int row ) {
        raiseRowExtra( cell.getElementHeight(), row );
    }

    /**
     * Also raise-only: a smaller extra leaves the stored value unchanged.
     */
    void raiseColumnExtra( int extra, int column ) {
        if( columnExtras[column] < extra ) {
            columnExtras[column] = extra;
        }
    }

    void raiseRowExtra( int extra, int row ) {
        if( rowExtras[row] < extra ) {
            rowExtras[row] = extra;
        }
    }

    /**
     * Returns a new Insets on each call, built from the row and column maxima. All cells in one
     * row therefore share top and bottom, and all cells in one column share left and right. Rows
     * and columns must already be allocated.
     */
    Insets computeInsets( int col, int row ) {
        int top = rowTopSizes[row];
        int left = columnLeftSizes[col];
        int bottom = rowBottomSizes[row];
        int right = columnRightSizes[col];
        return new Insets( top, left, bottom, right );
    }

    /**
     * Get the width of a border described by this grid.
     *
     * @param border
     *            The border to return a width for.
     * @return The border width.
     */
    int getBorderWidth( GridLineFormat border ) {
        // Delegates to the style, which returns 0 for missing borders, style-0 borders and ignored
        // widths.
        return style.getBorderWidth( border );
    }

    /**
     * Allocates all column arrays together and zero-filled, which discards earlier measurements.
     * The fit methods expect indexes below count.
     */
    protected void allocateColumns( int count ) {
        columnWidths = new int[count];
        columnLeftSizes = new int[count];
        columnRightSizes = new int[count];
        columnExtras = new int[count];
    }

    protected void allocateRows( int count ) {
        rowHeights = new int[count];
        rowTopSizes = new int[count];
        rowBottomSizes = new int[count];
        rowExtras = new int[count];
    }

    /**
     * Prints out some information about this grid.
     *
     *
     * @param prefix
     *            A suffix added to the class name in the first line
     * @param out
     *            The PrintStream to use for the output.
     */
    void print( String prefix, PrintStream out ) {
        // Prints both the repeated count and the raw array length. The two differ whenever a
        // repeat count is not 1.
        out.println( getClass().getSimpleName() + prefix );
        int columnCount = getColumnCount();
        out.println( "\tcolumnCount: " + columnCount );
        int rowCount = getRowCount();
        out.println( "\trowCount: " + rowCount );
        int columnCountA = 0;
        if( columnWidths != null ) {
            columnCountA = columnWidths.length;
        }
        int rowCountA = 0;
        if( rowHeights != null ) {
            rowCountA = rowHeights.length;
        }
        out.println( "\tcolumnWidths[" + columnCountA + "]: " + Arrays.toString( columnWidths ) );
        out.println( "\trowHeights[" + rowCountA + "]: " + Arrays.toString( rowHeights ) );
    }

    /**
     * Returns the cell at <code>column</code> and <code>row</code>.
     *
     *
     * @return Returns the cell.
     */
    abstract GridCell getCell( int column, int row );

    abstract GridCell getCellRight( int column, int row );

    /**
     * Searches for an existing cell at <code>column</code> and <code>row</code>.
     *
     *
     * @return The cell or <code>null</code>, if the cell does not exist.
     */
    @Nullable
    abstract GridCell findCell( int column, int row );

    @Nullable
    abstract GridCell findCellRight( int column, int row );

    /**
     * Returns the sum of the row heights in the range given by
     * <code>startRow</code> and <code>endRow</code> or 0, if rowHeights
     * is <code>null</code>.
     *
     *
     * @return The sum.
     */
    int getRowHeightSum( int startRow, int endRow ) {
        // A grid with no rows measured yields a sum of 0 rather than failing.
        if( rowHeights == null ) {
            return 0;
        }
        return GridArrays.sumRange( rowHeights, startRow, endRow );
    }

    /**
     * Returns the sum of the column widths in the range given by
     * <code>startColumn</code> and <code>endColumn</code> or 0, if
     * columnWidths is <code>null</code>.
     *
     *
     * @param startColumn
     * @param endColumn
     *
     * @return The sum.
     */
    int getColumnWidthSum( int startColumn, int endColumn ) {
        if( columnWidths == null ) {
            return 0;
        }
        return GridArrays.sumRange( columnWidths, startColumn, endColumn );
    }

    /**
     * The total width of all columns.
     */
    int getWidth() {
        if( columnWidths == null ) {
            return 0;
        }
        return GridArrays.sumRange( columnWidths, 0, columnWidths.length );
    }

    /**
     * The total height of all rows.
     */
    int getHeight() {
        if( rowHeights == null ) {
            return 0;
        }
        return GridArrays.sumRange( rowHeights, 0, rowHeights.length );
    }

    /**
     * @param columnWidths
     *            the columnWidths to set
     */
    protected void setColumnWidths( int[] columnWidths ) {
        this.columnWidths = columnWidths;
    }

    /**
     * @return the columnWidths
     */
    int[] getColumnWidths() {
        return columnWidths;
    }

    /**
     * Returns the number of columns in this grid.
     *
     *
     * @return the number of columns in this grid.
     */
    int getColumnCount() {
        // The stored widths describe one repeat; for example, 3 widths with columnRepeat 2 count
        // as 6 columns.
        return columnWidths == null ? 0 : columnWidths.length * columnRepeat;
    }

    /**
     * @param rowHeights
     *            the rowHeights to set
     */
    protected void setRowHeights( int[] rowHeights ) {
        this.rowHeights = rowHeights;
    }

    /**
     * @return the rowHeights
     */
    int[] getRowHeights() {
        return rowHeights;
    }

    /**
     * Returns the number of rows in this grid.
     *
     *
     * @return the number of rows in this grid.
     */
    int getRowCount() {
        // Rows work the same way: rowHeights.length multiplied by rowRepeat.
        return rowHeights == null ? 0 : rowHeights.length * rowRepeat;
    }

    /**
     * @return the style
     */
    GridStyle getStyle() {
        return style;
    }

    protected int getRowTopSize( int row ) {
        return rowTopSizes[row];
    }

    protected int getColumnLeftSize( int column ) {
        return columnLeftSizes[column];
    }

    protected int getRowBottomSize( int row ) {
        return rowBottomSizes[row];
    }

    protected int getColumnRightSize( int column ) {
        return columnRightSizes[column];
    }

    protected int getHorizontalSpacing() {
        return horizontalSpacing;
    }

    protected int getVerticalSpacing() {
        return verticalSpacing;
    }

    CrosstabLayout getOptions() {
        return options;
    }

    int[] getRowTopSizes() {
        return rowTopSizes;
    }

    int[] getColumnLeftSizes() {
        return columnLeftSizes;
    }

    int[] getRowBottomSizes() {
        return rowBottomSizes;
    }

    int[] getColumnRightSizes() {
        return columnRightSizes;
    }

    int[] getColumnExtras() {
        return columnExtras;
    }

    int[] getRowExtras() {
        return rowExtras;
    }

    boolean isFillEmpty() {
        return fillEmpty;
    }

    int getAnchor() {
        return anchor;
    }

}
