package com.inet.report.crosstab.layout;

import com.inet.report.GridLineFormat;
import com.inet.report.ReportException2;
import com.inet.report.graphics.Adornment;

import java.io.PrintStream;
import java.util.Arrays;

/**
 * A Crosstab table model providing access to all the content of the crosstab table.
 */
class CrosstabLayout2 {

    /**
     * One view, that is one page slice, of the model, starting at startColumn and startRow.
     */
    private final CrosstabLayout model;

    // the parameters of the limits that define the view
    private final int startRow, startColumn;
    private final boolean columnsFixed;
    private final boolean rowsFixed;
    private final int columnLimit, rowLimit;
    private final int maxWidth, maxHeightLimit;

    private int headerColumnCount;
    private int headerRowCount;
    private final int modelColumnCount;
    private final int modelRowCount;

    private int[] columnWidths;
    private int width;
    private int[] rowHeights;
    private int height;
    private int columnSpanCount;
    private int rowCount;

    /**
     * Both values stay -1 when every column and every row of the model fit into this view.
     */
    private int splitRow = -1;
    private int splitColumn = -1;

    // table borders
    private final GridLineFormat topBorderStyle;
    private final GridLineFormat bottomBorderStyle;
    private final GridLineFormat leftBorderStyle;
    private final GridLineFormat rightBorderStyle;

    private final GridLineFormat leftEdgeStyle, rightEdgeStyle, topEdgeStyle, bottomEdgeStyle;
    private final int columnBreakIndex, columnBreakLimit;
    private final int rowBreakIndex, rowBreakLimit;

    private boolean columnOverflow;
    private boolean rowOverflow;
    private boolean splitRemaining;

    /**
     * Creates a new Crosstab layout with the given view parameters.
     * 
     * @param model
     *            the source model
     * @param startColumn
     *            the first column of the view
     * @param startRow
     *            the first row of the view
     * @param columnLimit
     *            the maximum number of columns in one row.
     * @param rowLimit
     *            the maximum number of rows in one column.
     * @param maxWidth
     *            the maximum width for the columns
     * @param maxHeightLimit
     *            the maximum height for the rows
     */
    CrosstabLayout2( CrosstabLayout model, int startColumn, int startRow, int columnLimit, int rowLimit, int maxWidth,
            int maxHeightLimit ) throws ReportException2 {
        this.model = model;
        this.startColumn = startColumn;
        this.startRow = startRow;
        this.columnLimit = columnLimit;
        this.rowLimit = rowLimit;
        this.maxWidth = maxWidth;
        this.maxHeightLimit = maxHeightLimit;

        CrosstabBodySection body = model.getBodySection();
        modelColumnCount = body.getColumnCount();
        modelRowCount = body.getRowCount();

        // predefined borders
        {
            GridStyle style = model.getColumnAxis().getStyle();
            topBorderStyle = style.getTopBorder();
            bottomBorderStyle = style.getBottomBorder();
        }
        {
            GridStyle style = model.getRowAxis().getStyle();
            leftBorderStyle = style.getLeftBorder();
            rightBorderStyle = style.getRightBorder();
        }

        {
            // at grid style
            GridStyle style = body.getStyle();
            topEdgeStyle = style.getTopBorder();
            // The body grid style's border widths are used as the break index and break limit in
            // findColumnEnd and findRowEnd.
            rowBreakIndex = style.getTopBorderWidth();
            leftEdgeStyle = style.getLeftBorder();
            columnBreakIndex = style.getLeftBorderWidth();
            bottomEdgeStyle = style.getBottomBorder();
            rowBreakLimit = style.getBottomBorderWidth();
            rightEdgeStyle = style.getRightBorder();
            columnBreakLimit = style.getRightBorderWidth();
        }
        TableSettings options = this.model.getOptions();
        // Autosize keeps the header columns, and keep-together keeps the header rows, on views
        // that do not start at column or row 0.
        columnsFixed = options.isAutoSize();
        rowsFixed = options.isKeepTogether();
        initialize();
    }

    private void initialize() throws ReportException2 {
        int maxW = maxWidth;
        int maxH = maxHeightLimit;
        HeaderLayout rowAxis = model.getColumnAxis();
        HeaderLayout columnAxis = model.getRowAxis();
        int[] fColumnWidths = null;
        // Headers appear on the first view or when fixed. Their size is taken from the budget, so
        // with maxWidth 500 and a header 120 wide, 380 remains for body columns. Otherwise
        // headerColumnCount stays 0 and every view column is a body column.
        if( startColumn == 0 || columnsFixed ) {
            maxW -= rowAxis.getWidth();
            fColumnWidths = rowAxis.getColumnWidths();
            this.headerColumnCount = rowAxis.getColumnCount();
        }
        int[] fRowHeights = null;
        if( startRow == 0 || rowsFixed ) {
            maxH -= columnAxis.getHeight();
            fRowHeights = columnAxis.getRowHeights();
            this.headerRowCount = columnAxis.getRowCount();
        }
        // Note: cross tab header has minimum a cell with width and height
        int columnEnd = 0;
        int rowEnd = 0;
        CrosstabHeaderSection empty = model.getHeaderSection();
        // && binds tighter than ||. Only a first view without header rows and columns falls to the
        // else branch, which uses a single cell sized from the header section.
        if( headerColumnCount > 0 && headerRowCount > 0 || startColumn != 0 || startRow != 0 ) {
            CrosstabBodySection crosstabBodySection = model.getBodySection();
            columnEnd = columnAxis.columnExtent( startColumn, maxW, columnBreakIndex, columnBreakLimit );
            // A columnEnd of 0 means not even one column fits. columnWidths stays null and the
            // overflow flag is set instead.
            if( columnEnd > 0 ) {
                int[] columns = crosstabBodySection.getColumnPositions( startColumn, columnEnd );
                // Header widths, which are null when headers are not repeated, come first, so view
                // indices 0 to headerColumnCount-1 are header columns.
                columnWidths = GridArrays.concat( fColumnWidths, columns );
            } else {
                columnOverflow = true;
            }
            rowEnd = rowAxis.rowExtent( startRow, maxH, rowBreakIndex, rowBreakLimit );
            if( rowEnd > 0 ) {
                int[] rows = crosstabBodySection.getRowPositions( startRow, rowEnd );
                rowHeights = GridArrays.concat( fRowHeights, rows );
            } else {
                rowOverflow = true;
            }
        } else {
            columnWidths = new int[] { empty.getWidth() };
            rowHeights = new int[] { empty.getHeight() };
        }
        // If either direction overflowed, width, height and the counts stay 0. The renderer treats
        // a height of 0 as nothing drawn.
        if( columnWidths != null && rowHeights != null ) {
            width = GridArrays.sumRange( columnWidths, 0, columnWidths.length );
            height = GridArrays.sumRange( rowHeights, 0, rowHeights.length );
            columnSpanCount = columnWidths.length;
            rowCount = rowHeights.length;
        }

        // when all columns fit, the next view starts at the first column with the remaining rows,
        // otherwise it continues with the remaining columns of the same rows
        if( columnEnd >= modelColumnCount ) {
            if( rowEnd < modelRowCount ) {
                splitColumn = 0;
                splitRow = rowEnd;
            }
        } else {
            splitColumn = columnEnd;
            splitRow = startRow;
        }
        // This is set whenever model rows remain, independent of how the columns were split.
        if( rowEnd < modelRowCount ) {
            splitRemaining = true;
        }
    }

    public int getHeight() {
        return height;
    }

    public Adornment getCrosstab() {
        return this.model.getIndexer();
    }

    /**
     * The width for this page.
     * 
     * @return the width
     */
    int getWidth() {
        return width;
    }

    boolean isColumnsFixed() {
        return columnsFixed;
    }

    boolean isRowsFixed() {
        return rowsFixed;
    }

    /**
     * The start row in the crosstab
     * 
     * @return the startRow
     */
    int getStartRow() {
        return startRow;
    }

    /**
     * The start column in the crosstab
     * 
     * @return the startColumn
     */
    int getStartColumn() {
        return startColumn;
    }

    /**
     * The column limit in the crosstab.
     * 
     * @return the column limit
     */
    int getColumnLimit() {
        return columnLimit;
    }

    /**
     * The row limit in the crosstab.
     * 
     * @return the row limit
     */
    int getRowLimit() {
        return rowLimit;
    }

    /**
     * the columnWidths
     * 
     * @return the columnWidths
     */
    int[] getColumnWidths() {
        return columnWidths;
    }

    /**
     * @return the rowHeights
     */
    int[] getRowHeights() {
        return rowHeights;
    }

    /**
     * @return the splitRow
     */
    int getSplitRow() {
        return splitRow;
    }

    /**
     * @return the splitColumn
     */
    int getSplitColumn() {
        return splitColumn;
    }

    /**
     * Gets if the table is as wide as possible for one page
     * 
     * @return true: if it is as wide as possible for one page.
     */
    boolean isColumnOverflow() {
        return columnOverflow;
    }

    /**
     * Gets if the table is as long as possible for one column
     * 
     * @return true: if it is as long as possible for one column.
     */
    boolean isRowOverflow() {
        return rowOverflow;
    }

    /**
     * Check if the end of the row is reached, but there are more rows that can be displayed.
     * 
     * @return true when is just the end of the view reached, but not the end of the crosstab.
     */
    boolean isSplitRemaining() {
        return splitRemaining;
    }

    /**
     * Returns the cell for the given row and column.
     * 
     * @param x
     *            the column in this view
     * @param y
     *            the row in this view
     * @return the matching GridCell for the given row and column.
     */
    GridCell getCell( int x, int y ) {
        // x and y are view indices. For example, startColumn 4, headerColumnCount 2 and x 3 give
        // column 7 and mColumn 5.
        GridCell cell = null;
        final boolean inHeaderColumn = x >= 0 && x < headerColumnCount;
        final boolean inHeaderRow = y >= 0 && y < headerRowCount;
        // Same test as in initialize. When it holds, only (0,0) returns a cell and every other
        // position returns null.
        boolean emptyHeader = !( headerColumnCount > 0 && headerRowCount > 0 || startColumn != 0 || startRow != 0 );
        int column = startColumn + x;
        int row = startRow + y;
        int mColumn = column - headerColumnCount;
        int mRow = row - headerRowCount;
        if( inHeaderColumn && inHeaderRow || emptyHeader ) {
            // Note: crosstab header has minimum a cell with width and height
            if( x == 0 && y == 0 ) {
                CrosstabHeaderSection empty = model.getHeaderSection();
                cell = empty.getHeaderCell( 0, 0 );
            }
        } else {
            if( inHeaderColumn ) { // row header
                HeaderLayout rowAxis = model.getColumnAxis();
                LabelElement rowCell = (LabelElement)rowAxis.getCell( x, mRow );
                // Only the first body row falls back to the spanning cell, so a span begun on an
                // earlier page is drawn once at the top of this view.
                if( rowCell == null && y == headerRowCount ) {
                    rowCell = (LabelElement)rowAxis.findCellRight( x, mRow );
                }
                if( rowCell != null ) {
                    // The cell span can span over many pages:
                    // If a row span does not fit on this page, it is shown shortened.
                    int heightDiff = ( y + rowCell.getRowSpan() - 1 ) - ( rowCount - 1 );
                    if( heightDiff > 0 ) {
                        int shortenedRowSpan = rowCell.getRowSpan() - heightDiff;
                        rowCell = rowCell.splitCell( rowCell.getColumn(), rowCell.getRow(), rowCell.getColumnSpan(),
                                shortenedRowSpan );
                    }
                    cell = styleRowCell( rowCell, y );
                }
            } else if( inHeaderRow ) { // column header
                HeaderLayout columnAxis = model.getRowAxis();
                LabelElement columnCell = (LabelElement)columnAxis.getCell( mColumn, y );
                if( columnCell == null && x == headerColumnCount ) {
                    columnCell = (LabelElement)columnAxis.findCell( mColumn, y );
                }
                if( columnCell != null ) {
                    // The cell span can span over many pages:
                    // If a column span does not fit on this page, it is shown shortened.
                    int widthDiff = ( x + columnCell.getColumnSpan() - 1 ) - ( columnSpanCount - 1 );
                    if( widthDiff > 0 ) {
                        int shortenedColumnSpan = columnCell.getColumnSpan() - widthDiff;
                        columnCell = columnCell.splitCell( columnCell.getColumn(), columnCell.getRow(), shortenedColumnSpan,
                                columnCell.getRowSpan() );
                    }
                    cell = styleColumnCell( columnCell, x );
                }
            } else {
                CrosstabBodySection body = model.getBodySection();
                cell = body.getCell( mColumn, mRow );
                if( cell != null ) {
                    cell = styleCell( cell, x, y );
                }
            }
        }
        return cell;
    }

    /**
     * Modify the top and bottom border of a row cell in the header.
     * 
     * @param rowCell
     *            the header cell
     * @param rowScale
     *            the row of the cell in this view
     * @return the styled cell
     */
    LabelElement styleRowCell( LabelElement rowCell, int rowScale ) {
        LabelElement result = rowCell;
        if( rowScale == headerRowCount ) {
            // Copies are styled, so the cell held by the axis is left unchanged. The top border is
            // updated, while the bottom border is assigned.
            result = (LabelElement)result.copy();
            result.updateTopBorder( topBorderStyle );
        }
        // The span ends exactly on the last row of this view.
        if( rowScale + rowCell.getRowSpan() == rowCount ) {
            result = (LabelElement)result.copy();
            result.assignBottomBorder( bottomBorderStyle );
        }
        return result;
    }

    /**
     * Modify the left and right border of a column cell in the header.
     * 
     * @param columnCell
     *            the header cell
     * @param x
     *            the column of the cell in this view
     * @return the styled cell
     */
    LabelElement styleColumnCell( LabelElement columnCell, int x ) {
        LabelElement result = columnCell;
        if( x == headerColumnCount ) {
            result = (LabelElement)result.copy();
            result.updateLeftBorder( leftBorderStyle );
        }
        // The span ends exactly on the last column of this view.
        if( x + columnCell.getColumnSpan() == columnSpanCount ) {
            result = (LabelElement)result.copy();
            result.assignRightBorder( rightBorderStyle );
        }
        return result;
    }

    /**
     * Modify the body borders for this grid cell
     * 
     * @param cell
     *            cell
     * @param x
     *            x
     * @param y
     *            y
     * @return result
     */
    GridCell styleCell( GridCell cell, int x, int y ) {
        // A copy is made at most once and only when a border applies. Corner cells receive two
        // borders, and inner cells are returned as they are.
        GridCell result = null;
        if( y == headerRowCount ) {
            result = cell.copy();
            result.updateTopBorder( topEdgeStyle );
        }
        if( y == rowCount - 1 ) {
            result = result != null ? result : cell.copy();
            result.assignBottomBorder( bottomEdgeStyle );
        }
        if( x == headerColumnCount ) {
            result = result != null ? result : cell.copy();
            result.updateLeftBorder( leftEdgeStyle );
        }
        if( x == columnSpanCount - 1 ) {
            result = result != null ? result : cell.copy();
            result.assignRightBorder( rightEdgeStyle );
        }
        return result != null ? result : cell;
    }

    /**
     * prints the whole model
     *
     * @param out
     *            not null
     */
    void print( java.io.PrintStream out ) {
        out.println( "CrosstabModelView" );
        int length = 0;
        // The arrays stay null when the view overflowed, so their length is printed as 0.
        if( columnWidths != null ) {
            length = columnWidths.length;
        }
        int hsize = 0;
        if( rowHeights != null ) {
            hsize = rowHeights.length;
        }
        out.println( "\tcolumnWidths[" + length + "]: " + Arrays.toString( columnWidths ) );
        out.println( "\trowHeights[" + hsize + "]: " + Arrays.toString( rowHeights ) );
    }
}
