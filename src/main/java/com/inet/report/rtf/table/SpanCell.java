package com.inet.report.rtf.table;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment2;
import com.inet.report.rtf.RtfDocumentWriter;

import javax.annotation.Nonnull;

/**
 * This class stores information about a cell which may span several rows or columns.
 */
public class SpanCell extends CellBase {

    private final int rowSpan;

    private final int colSpan;

    private boolean fill;

    /**
     * Constructs a new instance of SpanCell
     * 
     * @param row the row containing this cell
     * @param column the first column of this cell
     * @param colSpan number of columns to span
     * @param rowSpan number of rows to span
     * @param cellRight the right edge in TWIPs from beginning of row
     * @param format the target format for the cell
     * @param fill whether the cell is filled
     */
    public SpanCell( int row, int column, int colSpan, int rowSpan, int cellRight, @Nonnull Adornment2 format,
            boolean fill ) {
        super( row, column, cellRight, format );
        this.rowSpan = rowSpan;
        this.colSpan = colSpan;
        this.fill = fill;
    }

    /**
     * returns the number of rows to span
     * 
     * @return the number of rows to span
     */
    public int getRowSpan() {
        return rowSpan;
    }

    /**
     * returns the number of columns to span
     * 
     * @return the number of columns to span
     */
    public int getColSpan() {
        return colSpan;
    }

    /**
     * returns whether the cell is filled
     * 
     * @return true if the cell is filled
     */
    public boolean isFilled() {
        return fill;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.rtf.table.CellBase#isTopBorderEnabled()
     */
    @Override
    public boolean isTopBorderEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.rtf.table.CellBase#isBottomBorderEnabled()
     */
    @Override
    public boolean isBottomBorderEnabled() {
        // With more than one row, the bottom edge belongs to the last merged row, so this first
        // row draws none.
        return rowSpan == 1;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.rtf.table.CellBase#writeCell(OutputBuffer outBuffer, RtfDocumentWriter helper, int rotation)
     */
    @Override
    public void writeCell( @Nonnull OutputBuffer outBuffer, @Nonnull RtfDocumentWriter helper, int rotation ) {
        // A single-row cell gets no \clvmgf. With more rows, it opens the vertical merge that the
        // queued \clvmrg cells continue in later rows.
        if( rowSpan > 1 ) {
            // vertical merging part 1
            outBuffer.writeString( CLVMGF );
        }

        // vertical align center
        outBuffer.write( VERTICAL_ALIGN_CENTER );

        writeBorders( helper, outBuffer );

        // Only 90 and 270 change the text flow. The values 0, 180 and any other value write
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
