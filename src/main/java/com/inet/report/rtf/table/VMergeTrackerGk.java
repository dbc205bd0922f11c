package com.inet.report.rtf.table;

import com.inet.report.RtfTableWriter;

import java.util.LinkedList;
import java.util.List;

/**
 * This is an helper class to keep track of the pending vertical merge cells within table rows.
 */
public class VMergeTrackerGk {

    private RtfTableWriter context;

    private List<VMergeCellGk> pending;

    /**
     * Constructor.
     * 
     * @param context the output context
     */
    public VMergeTrackerGk( RtfTableWriter context ) {
        this.context = context;
        pending = new LinkedList<VMergeCellGk>();
    }

    /**
     * This method performs an ordered insert so that - when the pending cells are written to the output stream - they
     * have the order in which they are expected by RTF's data structures.
     * 
     * @param vmCell the cell to be written in one of the following lines
     */
    public void addPendingCell( VMergeCellGk vmCell ) {
        int row = vmCell.getRow();
        int column = vmCell.getColumn();

        final int len = pending.size();
        // Keeps the list sorted by row, then column, by inserting before the first entry not
        // before the new cell. An equal entry stays behind the new one, and a cell with nothing
        // later is appended.
        for( int i = 0; i < len; i++ ) {
            if( !pending.get( i ).isBefore( row, column ) ) {
                pending.add( i, vmCell );
                return;
            }
        }

        pending.add( vmCell );
    }

    /**
     * This method tells the tracker to write out all pending cells which are located before the given coordinates.
     * 
     * @param row the row of the position in the data structure
     * @param column the column to which pending cells shall be written into the data structure
     */
    public void flushBefore( int row, int column ) {
        int len = pending.size();
        int deleted = 0;
        // Cells are written from the head until the first one at or after (row, column). They are
        // removed only afterwards, so the indices stay valid inside the loop. The definition goes
        // to the border buffer and the empty cell to the cell buffer.
        for( int i = 0; i < len; i++ ) {
            VMergeCellGk cell = pending.get( i );
            if( cell.isBefore( row, column ) ) {
                cell.writeCell( context.getBorderBuffer(), context.getExporter(), 0 );
                cell.writeRowEnd( context.getCellBuffer() );
                deleted++;
            } else {
                break;
            }
        }

        for( int i = 0; i < deleted; i++ ) {
            pending.remove( 0 );
        }
    }

    /**
     * This method adds the necessary records for vertical merging cells to the pending queue.
     * 
     * @param spanCell the cell which contains the content which will be spanned with the help of this information.
     */
    public void addSpanCells( SpanCellGk spanCell ) {
        final int spanRows = spanCell.getRowSpan();

        // Row 0 is the span cell itself. A span of 4 queues cells for rows +1 to +3, and a span of
        // 1 or less queues none.
        for( int j = 1; j < spanRows; j++ ) {
            addPendingCell( new VMergeCellGk( spanCell, j ) );
        }
    }

    /**
     * Clear the array of pending cells. Must be called before a new table begins.
     */
    public void clear() {
        pending.clear();
    }
}
