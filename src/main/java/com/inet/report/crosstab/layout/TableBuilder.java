package com.inet.report.crosstab.layout;

import com.inet.report.GridLineFormat;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.graphics.Adornment2;

import java.util.Arrays;

/**
 * Utility class for creating tables from crosstabs.
 */
public abstract class TableBuilder
{
    /**
     * Const context value.
     */
    private final CrosstabLayout context;

    /** Next row for creating table. */
    private int nextRow;
    /** Next column for creating table*. */
    private int nextColumn;
    /** Current row for creating table*. */
    private int currentRow;
    /** Current column for creating table*. */
    private int currentColumn;
    /** True if got error with width. */
    private boolean wideError;
    /** True if got error with height. */
    private boolean heightError;
    /** Number of table. */
    private int tableNumber;
    /** No more space for elements. */
    private boolean overflowed;

    /**
     * Constructor.
     *
     * @param context context value
     */
    public TableBuilder( final CrosstabLayout context )
    {
        this.context = context;
    }

    /**
     * Builds next table from the crosstab at the position x:y.
     *
     * @param xoffset the x-position
     * @param yoffset the y-position
     * @param maxWidth the max width
     * @param maxHeight the max height
     * @return the width of the table.
     * @throws ReportException2 for errors
     */
    public int buildTable( final int xoffset, final int yoffset, final int maxWidth, int maxHeight ) throws ReportException2
    {
        // Start where the previous table stopped. CrosstabLayout2 works out what fits in maxWidth
        // by maxHeight from there and where the next table must start.
        currentColumn = nextColumn;
        currentRow = nextRow;
        CrosstabLayout2 crossContext = new CrosstabLayout2( context, currentColumn, currentRow, xoffset, yoffset, maxWidth, maxHeight );
        wideError = crossContext.isColumnOverflow();
        heightError = crossContext.isRowOverflow();
        // The split position is taken over even when no table is built below.
        nextRow = crossContext.getSplitRow();
        nextColumn = crossContext.getSplitColumn();
        // A table is built only when the position advanced and neither a width nor a height error
        // was reported; otherwise 0 is returned.
        if( ( currentColumn != nextColumn || currentRow != nextRow )
            && wideError == false && heightError == false )
        {

            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "--------------------------------------------------" );
                ReportHelper.debug( "Table" );
                ReportHelper.debug( "Number: " + tableNumber );
                ReportHelper.debug( "x: " + xoffset );
                ReportHelper.debug( "y: " + yoffset );
                int[] columnWidths = crossContext.getColumnWidths();
                ReportHelper.debug( "ColumnWidths[" + columnWidths.length + "]: " + Arrays.toString( columnWidths ) );
                int[] rowHeights = crossContext.getRowHeights();
                ReportHelper.debug( "RowHeights[" + rowHeights.length + "]: " + Arrays.toString( rowHeights ) );
                ReportHelper.debug( "Width: " + GridArrays.sumRange( columnWidths, 0, columnWidths.length ) );
                ReportHelper.debug( "Height: " + GridArrays.sumRange( rowHeights, 0, rowHeights.length ) );
                ReportHelper.debug( "nextRow: " + nextRow );
                ReportHelper.debug( "nextColumn: " + nextColumn );
                ReportHelper.debug( "--------------------------------------------------" );
            }
            int usedSpace = buildCells( crossContext, xoffset, yoffset );
            overflowed = crossContext.isSplitRemaining();
            // tableNumber counts only tables that used space and is read only for debug output.
            if( usedSpace > 0 )
            {
                tableNumber++;
            }
            return usedSpace;
        }

        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "Crosstab to large" );
            ReportHelper.debug( "crosstabToWideError: " + wideError );
            ReportHelper.debug( "crosstabToHeightError: " + heightError );
            ReportHelper.debug( "currentRow: " + currentRow );
            ReportHelper.debug( "currentColumn: " + currentColumn );
        }
        return 0;
    }

    /**
     * Build all cells. Implementation depend on the target table.
     *
     * @param context2 the layout of the crosstab
     * @param xoffset the x-position
     * @param yoffset the y-position
     * @return the width of the resulting table.
     * @throws ReportException2 for errors.
     */
    protected abstract int buildCells( CrosstabLayout2 context2, int xoffset, int yoffset ) throws ReportException2;

    /**
     * Creates all borders.
     *
     * @param cell the cell to process
     * @return Adornment for the given cell
     */
    Adornment2 createBorders( GridCell cell )
    {
        // A missing border gives style, width and color 0 on that side.
        int topStyle = 0;
        int ts = 0;
        int topColor = 0;
        GridLineFormat top = cell.getTopBorder();
        if( top != null )
        {
            topStyle = top.style;
            ts = top.width;
            topColor = top.color;
        }

        int leftStyle = 0;
        int ls = 0;
        int leftColor = 0;
        GridLineFormat left = cell.getLeftBorder();
        if( left != null )
        {
            leftStyle = left.style;
            ls = left.width;
            leftColor = left.color;
        }

        int bottomStyle = 0;
        int bs = 0;
        int bottomColor = 0;
        GridLineFormat bottom = cell.getBottomBorder();
        if( bottom != null )
        {
            bottomStyle = bottom.style;
            bs = bottom.width;
            bottomColor = bottom.color;
        }

        int rightStyle = 0;
        int rs = 0;
        int rightColor = 0;
        GridLineFormat right = cell.getRightBorder();
        if( right != null )
        {
            rightStyle = right.style;
            rs = right.width;
            rightColor = right.color;
        }

        return new Adornment2( topStyle, leftStyle, bottomStyle, rightStyle, ts, ls, bs, rs, topColor,
            leftColor, bottomColor, rightColor, cell.getSpan() );
    }

    /**
     * Determine if already created cells
     * are in first columns. The result
     * is true when no columns was created.
     * @return flag if no columns can be created
     */
    public boolean isFirstColumn()
    {
        // Also true after reset.
        return nextColumn == 0;
    }

    /**
     * Determine if already created cells
     * are in first rows. The result
     * is true when no rows was created.
     * @return flag if no rows can be created
     */
    public boolean isFirstRow()
    {
        return nextRow == 0;
    }

    /**
     * Determine if all crosstab cells
     * have ben output.
     * @return true crosstab completed.
     */
    public boolean isFinished()
    {
        // Both split indexes must be -1; one alone does not mark the end.
        return nextColumn == -1 && nextRow == -1;
    }

    /**
     * Reset all build indexes.
     */
    public void reset()
    {
        // Error flags, overflowed and tableNumber are not reset. wideError and heightError are
        // overwritten by the next buildTable.
        currentColumn = 0;
        currentRow = 0;
        nextColumn = 0;
        nextRow = 0;
    }

    /**
     * @return Returns the crosstabToWideError.
     */
    boolean hasWideError()
    {
        return wideError;
    }

    /**
     * Getter.
     *
     * @return Returns the crosstabToHeightError.
     */
    boolean hasHeightError()
    {
        return heightError;
    }

    /**
     * Getter.
     *
     * @return Returns the overflowed
     */
    boolean hasOverflowed()
    {
        return overflowed;
    }
}
