package com.inet.pdfc.plugin.docxparser.view.table;

import java.util.Arrays;

/**
 * Tracker for cell pagination breaks in a table. This is a array of {@link CellBreak} with an access by column index
 * and a extra flag to mark the start of a table.
 */
public class TableBreak
{
    /**
     * Stays null for an empty break, which is why the readers check for null.
     */
    private CellBreak[] cellBreaks;

    /**
     * Not compared in equals, so only breakId and the array decide equality.
     */
    private boolean empty;

    private int breakId;

    /**
     * Create a table break for a table with a grid size of <code>columnCount</code>.
     *
     * @param columnCount the column number
     * @param breakId optional break id.
     */
    public TableBreak( int columnCount, int breakId )
    {
        // Indexed by grid column. A spanned cell puts the same CellBreak in each of its columns.
        cellBreaks = new CellBreak[columnCount];
        this.breakId = breakId;
    }

    /**
     * Create a empty table break. This has a {@link #isEmpty()} value of <code>true</code>.
     */
    public TableBreak()
    {
        // No array is allocated, so getCellBreak returns null and hasAtEnd returns false.
        empty = true;
    }

    /**
     * Set the breaks of a continuous range of cells. The range is defined by the <code>from</code> and <code>to</code>
     * parameters. A break may only start at <code>from</code> and end at <code>to</code>.
     * <p>
     * Example:<br>
     * for the row: | break a | cell 2 | break b | => setRange(0,0,breakA) <br>
     * | cell 1 3 | cell 2 | break b | => setRange(1,2,breakB) <br>
     * gives | break a | cell 2 | break b |
     * </p>
     *
     * @param fromInclusive the begin of the break in columns
     * @param toInclusive the end of the break in columns
     * @param spannedBreak the break to set for the range
     */
    public void setRange( int fromInclusive, int toInclusive, CellBreak spannedBreak )
    {
        // Both bounds must lie within the column count, and the break must not be empty, otherwise
        // array access fails. Later calls overwrite overlapping columns.
        for( int i = fromInclusive; i <= toInclusive; i++ )
        {
            cellBreaks[i] = spannedBreak;
        }
    }

    /**
     * Get the {@link CellBreak} at a column index.
     *
     * @param index the column index
     * @return the break
     */
    public CellBreak getCellBreak( int index )
    {
        if( cellBreaks == null )
        {
            return null;
        }
        // The index must be below the column count given to the constructor.
        return cellBreaks[index];
    }

    /**
     *
     * @return <code>true</code> if a empty table break.
     */
    public boolean isEmpty()
    {
        return empty;
    }

    /**
     * Check if the {@link CellBreak#isAtEnd()} flag is <code>true</code> for any break.
     *
     * @return Whether at least one break is at end
     */
    public boolean hasAtEnd()
    {
        if( cellBreaks == null )
        {
            return false;
        }
        for( int i = 0; i < cellBreaks.length; i++ )
        {
            CellBreak cellBreak = cellBreaks[i];
            if( cellBreak != null && cellBreak.isAtEnd() )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieve the id given to the constructor.
     *
     * @return the id
     */
    public int getBreakId()
    {
        return breakId;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof TableBreak ) )
        {
            return false;
        }
        TableBreak o = (TableBreak)obj;
        // Arrays.equals compares the entries with CellBreak.equals and treats two null arrays as
        // equal, so two empty breaks with the same id are equal.
        return o.breakId == breakId && Arrays.equals( this.cellBreaks, o.cellBreaks );
    }

    @Override
    public String toString()
    {
        return "TableBreak: " + breakId + " " + hasAtEnd();
    }
}
