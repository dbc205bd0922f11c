package com.inet.report.rtf.table;

import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment2;
import com.inet.report.rtf.RtfBorderWriter;
import com.inet.report.rtf.RtfColorTable;
import com.inet.report.rtf.RtfDocumentWriter;

import javax.annotation.Nonnull;

/**
 * Intermediate data structure which stores information about a cell until this information is written to the output
 * stream
 */
public abstract class CellBase {

    /** \clvmgf control word */
    static final String CLVMGF = "\\clvmgf";

    /** \clvmrg control word */
    static final String CLVMRG = "\\clvmrg";

    private static final byte[] BORDER_LEFT = ReportHelper.getBytes( "\\clbrdrl" );

    private static final byte[] BORDER_TOP = ReportHelper.getBytes( "\\clbrdrt" );

    private static final byte[] BORDER_RIGHT = ReportHelper.getBytes( "\\clbrdrr" );

    private static final byte[] BORDER_BOTTOM = ReportHelper.getBytes( "\\clbrdrb" );

    static final byte[] VERTICAL_ALIGN_CENTER = ReportHelper.getBytes( "\\clvertalc" );

    private static final byte[] CELL_BG_PATTERN = ReportHelper.getBytes( "\\clcbpat" );

    private static final byte[] CELL_X = ReportHelper.getBytes( "\\cellx" );

    /** text flow left to right, top to bottom */
    static final byte[] TEXT_LRTB = ReportHelper.getBytes( "\\cltxlrtb" );

    /** text flow bottom to top, left to right */
    static final byte[] TEXT_BTLR = ReportHelper.getBytes( "\\cltxbtlr" );

    /** text flow top to bottom, right to left */
    static final byte[] TEXT_TBRL = ReportHelper.getBytes( "\\cltxtbrl" );

    private final int row;

    private final int column;

    private final int cellRight;

    @Nonnull
    private final Adornment2 format;

    /**
     * constructor
     * 
     * @param row the row containing the cell
     * @param column the first (or only) column of the cell
     * @param cellRight the right edge in TWIPs from beginning of row
     * @param format the formatted border and background data of the cell
     */
    CellBase( int row, int column, int cellRight, @Nonnull Adornment2 format ) {
        this.row = row;
        this.column = column;
        this.cellRight = cellRight;
        this.format = format;
    }

    /**
     * returns the first column of the cell
     * 
     * @return the column number
     */
    public int getColumn() {
        return column;
    }

    /**
     * returns the row containing the cell
     * 
     * @return the row number
     */
    public int getRow() {
        return row;
    }

    /**
     * returns the formatted border and background data of the cell
     * 
     * @return the Format object
     */
    @Nonnull
    public Adornment2 getFormat() {
        return format;
    }

    /**
     * Writes an RTF border sequence
     * 
     * @param helper provides information about the RTF color table
     * @param outBuffer the output stream which receives the RTF sequence
     */
    void writeBorders( @Nonnull RtfDocumentWriter helper, @Nonnull OutputBuffer outBuffer ) {
        // All cell properties are written before writeCellX, because RTF attaches them to the
        // \cellx that follows.
        final int left = format.getLeftStyle();
        // Top and bottom styles become 0 where the subclass disables them, so continuation rows of
        // a vertical merge draw no inner edges. A style of 0 writes no border keyword at all.
        final int top = isTopBorderEnabled() ? format.getTopStyle() : 0;
        final int right = format.getRightStyle();
        final int bottom = isBottomBorderEnabled() ? format.getBottomStyle() : 0;

        if( left != 0 ) {
            writeBorder( helper, BORDER_LEFT, left, format.getLeftBorderColor(), format.getLeftLineWidth(), outBuffer );
        }
        if( top != 0 ) {
            writeBorder( helper, BORDER_TOP, top, format.getTopBorderColor(), format.getTopLineWidth(), outBuffer );
        }
        if( right != 0 ) {
            writeBorder( helper, BORDER_RIGHT, right, format.getRightBorderColor(), format.getRightLineWidth(), outBuffer );
        }
        if( bottom != 0 ) {
            writeBorder( helper, BORDER_BOTTOM, bottom, format.getBottomBorderColor(), format.getBottomLineWidth(), outBuffer );
        }

        // Background fill
        int rtfColor = RtfColorTable.toRtfColor( format.getBackground() );
        // A result of -1 means no background, and then no \clcbpat is written. Otherwise the RTF
        // color is replaced by its index in the document color table, which is what \clcbpat
        // takes.
        if( rtfColor != -1 ) {
            outBuffer.write( CELL_BG_PATTERN );
            int colorIndex = helper.getListLayout().getColorIndex( rtfColor );
            outBuffer.writeIntAsString( colorIndex );
        }
    }

    /**
     * Writes an RTF border sequence
     * 
     * @param helper provides information about the RTF color table
     * @param key the RTF keyword prefix for the position
     * @param style the border style
     * @param rgb the border color as RGB value
     * @param lineWidth the width of the border line
     * @param outBuffer the output stream which receives the RTF sequence
     */
    private void writeBorder( @Nonnull RtfDocumentWriter helper, @Nonnull byte[] key, int style, int rgb, int lineWidth, @Nonnull OutputBuffer outBuffer ) {
        // RTF border colors refer to the color table by position, so the RGB value is turned into
        // that index before anything is written.
        rgb = RtfColorTable.toRtfColor( rgb );
        rgb = helper.getListLayout().getColorIndex( rgb );

        outBuffer.write( key );
        RtfBorderWriter.writeBorderStyle( outBuffer, style, rgb, lineWidth, true );
    }

    /**
     * Write a \cellx control word
     * 
     * @param outBuffer the output stream to which the cellx control word will be written
     */
    void writeCellX( @Nonnull OutputBuffer outBuffer ) {
        // row style
        outBuffer.write( CELL_X );
        // cellRight is the absolute right edge from the row start, not the cell width. Three
        // 1440-twip columns give \cellx1440, \cellx2880 and \cellx4320.
        outBuffer.writeIntAsString( cellRight );
        outBuffer.write( '\n' );
    }

    /**
     * write all control words to control the cell layout
     * 
     * @param outBuffer the output
     * @param helper the current report output context
     * @param rotation the text rotation of the cell in degrees
     */
    public abstract void writeCell( @Nonnull OutputBuffer outBuffer, @Nonnull RtfDocumentWriter helper, int rotation );

    /**
     * @return true if a border shall be drawn above this cell. This method indicates not whether a border is drawn the
     *             following cell or not.
     */
    public abstract boolean isTopBorderEnabled();

    /**
     * @return true if a border shall be drawn below this cell. This method indicates not whether a border is drawn the
     *             cell below or not.
     */
    public abstract boolean isBottomBorderEnabled();

    /**
     * @return the end coordinate of the cell in twips.
     */
    int getCellRight() {
        return cellRight;
    }

}
