package com.inet.report.rtf.table;

import com.inet.report.RtfRenderer;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment2;

/**
 * This class stores information about a cell which may span several rows.
 */
public class SpanCellGk extends CellBaseGk {

    private final int rowSpan;

    /**
     * Constructor.
     * 
     * @param row the row containing this cell
     * @param column the first column of this cell
     * @param colSpan number of columns to span
     * @param rowSpan number of rows to span
     * @param cellRight the right most coordinate of the cell
     * @param format the target format for the cell
     */
    public SpanCellGk( int row, int column, int colSpan, int rowSpan, int cellRight, Adornment2 format ) {
        super( row, column, cellRight, format );
        this.rowSpan = rowSpan;
    }

    /**
     * Returns the number of rows to span.
     * 
     * @return the number of rows to span
     */
    int getRowSpan() {
        return rowSpan;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.rtf.table.CellBaseGk#isTopBorderEnabled()
     */
    @Override
    public boolean isTopBorderEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.rtf.table.CellBaseGk#isBottomBorderEnabled()
     */
    @Override
    public boolean isBottomBorderEnabled() {
        // A multi-row span leaves its bottom edge to the last merged row.
        return rowSpan == 1;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.rtf.table.CellBaseGk#writeCell(OutputBuffer outBuffer, RtfRenderer helper, int rotation)
     */
    @Override
    public void writeCell( OutputBuffer outBuffer, RtfRenderer helper, int rotation ) {
        // \clvmgf is written only for more than one row. It starts the merge that the queued
        // \clvmrg cells continue.
        if( rowSpan > 1 ) {
            // vertical merging part 1
            outBuffer.writeString( CLVMGF );
        }

        // vertical align center
        outBuffer.write( VERTICAL_ALIGN_CENTER );

        writeBorders( helper, outBuffer );

        // Rotations of 90 and 270 change the text flow. Every other value, including 180, writes
        // left-to-right.
        switch( rotation ) {
            case 90: // 90 degrees rotation
                outBuffer.write( TEXT_BTLR );
                break;
            case 270: // 270 degrees rotation
                outBuffer.write( TEXT_TBRL );
                break;
            default:
                outBuffer.write( TEXT_LRTB );
                break;
        }

        writeCellX( outBuffer );
    }

}
