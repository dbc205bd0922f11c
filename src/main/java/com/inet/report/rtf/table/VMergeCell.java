package com.inet.report.rtf.table;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.rtf.RtfDocumentWriter;
import com.inet.report.rtf.RtfTableBuilder;

import javax.annotation.Nonnull;

/**
 * This class stores information about RTF records which repeat based on the vertical span of its parent cell.
 */
public class VMergeCell extends CellBase {

    private SpanCell spanCell;

    /**
     * Constructor sets up overall vertical span of the cell and index position within this spanning.
     * 
     * @param span the cell which element this object belongs to
     * @param row the number of following lines (or 0 for the current line)
     */
    public VMergeCell( @Nonnull SpanCell span, int row ) {
        // row is an offset from the span cell's row. Column, right edge and format are taken from
        // the span cell, so every merged row lines up with it.
        super( span.getRow() + row, span.getColumn(), span.getCellRight(), span.getFormat() );
        spanCell = span;
    }

    /**
     * Implements abstract method {@link CellBase#writeCell(OutputBuffer, RtfDocumentWriter, int)}
     * 
     * @param outBuffer the buffer to which the output will be written
     * @param helper the object from which layout and pagination information will be taken
     * @param rotation the requested text rotation in degrees, not used here
     */
    @Override
    public void writeCell( @Nonnull OutputBuffer outBuffer, @Nonnull RtfDocumentWriter helper, int rotation ) {
        // \clvmrg comes first, then the borders and \cellx. Rotation is ignored because the merged
        // text belongs to the first cell of the merge.
        outBuffer.writeString( CLVMRG );
        writeBorders( helper, outBuffer );
        writeCellX( outBuffer );
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.rtf.table.CellBase#isTopBorderEnabled()
     */
    @Override
    public boolean isTopBorderEnabled() {
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.rtf.table.CellBase#isBottomBorderEnabled()
     */
    @Override
    public boolean isBottomBorderEnabled() {
        // Only the last row of the span gets a bottom border. A span starting at row 4 with 3 rows
        // draws it on row 6.
        return getRow() == spanCell.getRow() + spanCell.getRowSpan() - 1;
    }

    /**
     * Check if this VMergeCell is before the given coordinates in the RTF Document table definition.
     * 
     * @param row the RTF document row index
     * @param column the RTF document column index
     * @return true if this VMergeCell is before the given coordinates (which means that \cell command shall be
     *             inserted into the document) or false if this VMergeCell is at or after the given coordinates (and the
     *             given coordinates will be reached by normal table progression)
     */
    boolean isBefore( int row, int column ) {
        // This is row-major order: a cell in an earlier row is before, and in the same row only a
        // smaller column is. Equal coordinates give false.
        if( getRow() == row ) {
            return getColumn() < column;
        } else {
            return getRow() < row;
        }
    }

    /**
     * Write a row end marker into the given buffer.
     * 
     * @param outBuffer the output stream to which the row end sequence will be written
     */
    public void writeRowEnd( @Nonnull OutputBuffer outBuffer ) {
        RtfTableBuilder.writeRowEnd( outBuffer );
    }

}
