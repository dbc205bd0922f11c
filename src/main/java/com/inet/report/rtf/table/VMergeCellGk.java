package com.inet.report.rtf.table;

import com.inet.report.RtfRenderer;
import com.inet.report.RtfTableWriter;
import com.inet.report.biff.OutputBuffer;

import javax.annotation.Nonnull;

/**
 * This class stores information about RTF records which repeat based on the vertical span of its parent cell.
 */
public class VMergeCellGk extends CellBaseGk {

    private SpanCellGk spanCell;

    /**
     * Construct a new VMergeCell.
     * 
     * @param span the cell which element this object belongs to
     * @param row the number of following lines (or 0 for the current line)
     */
    VMergeCellGk( @Nonnull SpanCellGk span, int row ) {
        // row counts from the span cell's row. Column, right edge and format come from the span
        // cell so the merged rows align.
        super( span.getRow() + row, span.getColumn(), span.getCellRight(), span.getFormat() );
        spanCell = span;
    }

    /**
     * Check if this VMergeCell is before the given coordinates in the RTF document table definition.
     * 
     * @param row the RTF document row index
     * @param column the RTF document column index
     * @return true if this VMergeCell is before the given coordinates (which means that \cell command shall be
     *         inserted into the document) or false if this VMergeCell is at or after the given coordinates (and the
     *         given coordinates will be reached by normal table progression)
     */
    boolean isBefore( int row, int column ) {
        // This is row-major order: an earlier row is before, and within the same row only a
        // smaller column is. The same coordinates give false.
        if( getRow() == row ) {
            return getColumn() < column;
        } else {
            return getRow() < row;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.rtf.table.CellBaseGk#isTopBorderEnabled()
     */
    @Override
    public boolean isTopBorderEnabled() {
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.rtf.table.CellBaseGk#isBottomBorderEnabled()
     */
    @Override
    public boolean isBottomBorderEnabled() {
        // The bottom border is drawn only on the span's last row. A span starting at row 2 with 2
        // rows draws it on row 3.
        return getRow() == spanCell.getRow() + spanCell.getRowSpan() - 1;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.rtf.table.CellBaseGk#writeCell(OutputBuffer outBuffer, RtfRenderer helper, int rotation)
     */
    @Override
    public void writeCell( @Nonnull OutputBuffer outBuffer, @Nonnull RtfRenderer helper, int rotation ) {
        // clvmrg
        outBuffer.writeString( CLVMRG );
        writeBorders( helper, outBuffer );
        writeCellX( outBuffer );
    }

    /**
     * Write a row end marker into the given buffer.
     * 
     * @param outBuffer the output stream to which the row end sequence will be written
     */
    public void writeRowEnd( @Nonnull OutputBuffer outBuffer ) {
        // An empty cell stands in for the merged cell's content in this row.
        RtfTableWriter.writeEmptyCell( outBuffer );
    }

}
