package com.inet.report.rtf.table;

import com.inet.report.ReportHelper;
import com.inet.report.RtfRenderer;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment2;

import javax.annotation.Nonnull;

/**
 * Intermediate data structure which stores information about a cell until this information is written to the output
 * stream.
 */
public abstract class CellBaseGk {

    /** \clvmgf control word. */
    static final String CLVMGF = "\\clvmgf";

    /** \clvmrg control word. */
    static final String CLVMRG = "\\clvmrg";

    private static final byte[] BORDER_LEFT = ReportHelper.getBytes( "\\clbrdrl" );

    private static final byte[] BORDER_TOP = ReportHelper.getBytes( "\\clbrdrt" );

    private static final byte[] BORDER_RIGHT = ReportHelper.getBytes( "\\clbrdrr" );

    private static final byte[] BORDER_BOTTOM = ReportHelper.getBytes( "\\clbrdrb" );

    static final byte[] VERTICAL_ALIGN_CENTER = ReportHelper.getBytes( "\\clvertalc" );

    private static final byte[] CELL_BG_PATTERN = ReportHelper.getBytes( "\\clcbpat" );

    private static final byte[] CELL_X = ReportHelper.getBytes( "\\cellx" );

    /** text flow left to right, top to bottom. */
    static final byte[] TEXT_LRTB = ReportHelper.getBytes( "\\cltxlrtb" );

    /** text flow bottom to top, left to right. */
    static final byte[] TEXT_BTLR = ReportHelper.getBytes( "\\cltxbtlr" );

    /** text flow top to bottom, right to left. */
    static final byte[] TEXT_TBRL = ReportHelper.getBytes( "\\cltxtbrl" );

    /**
     * This is the toColorIndex result for which no background fill is written.
     */
    private static final int NO_INDEX = -1;

    private final int row;

    private final int column;

    private final int cellRight;

    private final Adornment2 format;

    /**
     * constructor
     * 
     * @param row the row containing the cell
     * @param column the first (or only) column of the cell
     * @param cellRight the right edge in TWIPs from beginning of row
     * @param format the formatted border and background data of the cell
     */
    CellBaseGk( int row, int column, int cellRight, @Nonnull Adornment2 format ) {
        this.row = row;
        this.column = column;
        this.cellRight = cellRight;
        this.format = format;
    }

    /**
     * Returns the first column of the cell.
     * 
     * @return the column number
     */
    int getColumn() {
        return column;
    }

    /**
     * Returns the row containing the cell.
     * 
     * @return the row number
     */
    int getRow() {
        return row;
    }

    /**
     * Returns the formatted border and background data of the cell.
     * 
     * @return the Format object
     */
    Adornment2 getFormat() {
        return format;
    }

    /**
     * Write an RTF border sequence.
     * 
     * @param helper provides information about the RTF color table
     * @param outBuffer the output stream which receives the RTF sequence
     */
    void writeBorders( @Nonnull RtfRenderer helper, @Nonnull OutputBuffer outBuffer ) {
        // Every border and the fill must be written before writeCellX, since RTF binds cell
        // properties to the next \cellx.
        final int left = format.getLeftStyle();
        // A disabled top or bottom edge is treated as style 0 and skipped. This keeps merged
        // continuation rows from drawing borders inside the merged area.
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
        int rtfColor = helper.toColorIndex( format.getBackground() );
        // Only a background with a color index gets \clcbpat. The value written after it is the
        // position in the color table, not the RGB value.
        if( rtfColor != NO_INDEX ) {
            outBuffer.write( CELL_BG_PATTERN );
            int colorIndex = helper.getColorIndex( rtfColor );
            outBuffer.writeIntAsString( colorIndex );
        }
    }

    /**
     * Write an RTF border sequence.
     * 
     * @param helper provides information about the RTF color table
     * @param key the RTF keyword prefix for the position
     * @param style the border style
     * @param rgb the border color as RGB value
     * @param lineWidth the width of the border line
     * @param outBuffer the output stream which receives the RTF sequence
     */
    private void writeBorder( @Nonnull RtfRenderer helper, @Nonnull byte[] key, int style, int rgb, int lineWidth, @Nonnull OutputBuffer outBuffer ) {
        // The color goes through both lookups, so the number written with the border style is a
        // color table position rather than an RGB value.
        rgb = helper.toColorIndex( rgb );
        rgb = helper.getColorIndex( rgb );

        outBuffer.write( key );
        RtfRenderer.writeBorderStyle( outBuffer, style, rgb, lineWidth, true );
    }

    /**
     * Write a \cellx control word.
     * 
     * @param outBuffer the output stream to which the cellx control word will be written
     */
    void writeCellX( @Nonnull OutputBuffer outBuffer ) {
        // row style
        outBuffer.write( CELL_X );
        // The value is the absolute right edge in twips from the row start. For example, cells
        // 1000 and 2000 twips wide give \cellx1000 and \cellx3000.
        outBuffer.writeIntAsString( cellRight );
        outBuffer.write( '\n' );
    }

    /**
     * Write all control words to control the cell layout.
     * 
     * @param outBuffer the output
     * @param helper the current report output context
     * @param rotation the text rotation of the cell in degrees
     */
    public abstract void writeCell( @Nonnull OutputBuffer outBuffer, @Nonnull RtfRenderer helper, int rotation );

    /**
     * Indicates whether a border shall be drawn above this cell.
     * 
     * @return true if a border shall be drawn above this cell. This method indicates not whether a border is drawn the
     *         following cell or not.
     */
    public abstract boolean isTopBorderEnabled();

    /**
     * Indicates whether a border shall be drawn below this cell.
     * 
     * @return true if a border shall be drawn below this cell. This method indicates not whether a border is drawn the
     *         cell below or not.
     */
    public abstract boolean isBottomBorderEnabled();

    /**
     * Returns the end coordinate of the cell in twips.
     * 
     * @return the end coordinate of the cell in twips.
     */
    int getCellRight() {
        return cellRight;
    }
}
