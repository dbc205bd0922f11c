package com.inet.report.rtf.table;

import com.inet.report.rtf.RtfDocumentWriter;
import com.inet.report.rtf.RtfTableBuilder;

import java.util.LinkedList;
import java.util.List;

/**
 * This is an helper class to keep track of the pending vertical merge cells within table rows.
 */
public class VMergeTracker {

    private RtfDocumentWriter pageContext;

    private RtfTableBuilder rowWriter;

    private List<VMergeCell> pending;

    /**
     * Constructor
     * 
     * @param pageContext the output context
     * @param rowWriter the row writer
     */
    public VMergeTracker( RtfDocumentWriter pageContext, RtfTableBuilder rowWriter ) {
        this.pageContext = pageContext;
        this.rowWriter = rowWriter;
        pending = new LinkedList<VMergeCell>();
    }

    /**
     * This method performs an ordered insert so that - when the pending cells are written to the output stream - they
     * have the order in which they are expected by RTF's data structures.
     * 
     * @param vmCell the cell to be written in one of the following lines
     */
    public void addPendingCell( VMergeCell vmCell ) {
        int row = vmCell.getRow();
        int column = vmCell.getColumn();

        final int len = pending.size();
        // Inserts before the first entry that is not before the new cell, so the list stays sorted
        // by row, then column. A cell at the same coordinates as an existing entry goes in front
        // of it, and a cell with no later entry is appended.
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
        // Since the list is sorted, only the head is checked. Each written cell is removed from
        // index 0, and the first cell at or after (row, column) stops the flush. The definition
        // goes to the row buffer and the row end to the cell buffer.
        for( int i = 0; i < len; i++ ) {
            VMergeCell cell = pending.get( 0 );
            if( cell.isBefore( row, column ) ) {
                cell.writeCell( rowWriter.getRowBuffer(), pageContext, 0 );
                cell.writeRowEnd( rowWriter.getCellBuffer() );
                pending.remove( 0 );
            } else {
                break;
            }
        }
    }

    /**
     * This method adds the necessary records for vertical merging cells to the pending queue.
     * 
     * @param spanCell the cell which contains the content which will be spanned with the help of this information.
     */
    public void addSpanCells( SpanCell spanCell ) {
        final int spanRows = spanCell.getRowSpan();

        // Row 0 of the span is the span cell itself. A row span of 3 queues merge cells for rows
        // +1 and +2, and a span of 1 or less queues none.
        for( int j = 1; j < spanRows; j++ ) {
            addPendingCell( new VMergeCell( spanCell, j ) );
        }
    }

    /**
     * Clear the array of pending cells. Must be called before a new table begins.
     */
    public void clear() {
        pending.clear();
    }
}
