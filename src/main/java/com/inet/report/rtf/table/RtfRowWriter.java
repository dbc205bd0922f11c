package com.inet.report.rtf.table;

import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;

import javax.annotation.Nonnull;

/**
 * This class encapsulates RTF control sequences for the table row definition.
 */
public class RtfRowWriter
{
    private static final byte[] TROWD = ReportHelper.getBytes( "\\trowd" );

    private static final byte[] IROW = ReportHelper.getBytes( "\\irow" );

    private static final byte[] TRGAPH = ReportHelper.getBytes( "\\trgaph" );

    private static final byte[] TRLEFT = ReportHelper.getBytes( "\\trleft" );

    private static final byte[] TRRH = ReportHelper.getBytes( "\\trrh" );

    private static final byte[] ROW = ReportHelper.getBytes( "\\row" );

    private static final byte[] TPHPG = ReportHelper.getBytes( "\\tphpg" );

    private static final byte[] TPVPG = ReportHelper.getBytes( "\\tpvpg" );

    private static final byte[] TPOSX = ReportHelper.getBytes( "\\tposx" );

    private static final byte[] TPOSY = ReportHelper.getBytes( "\\tposy" );

    private OutputBuffer buffer;

    /**
     * The constructor for this class has a single parameter : The {@link OutputBuffer} to which the row definition will
     * be written.
     * 
     * @param outBuffer the output stream to which the row definition is written
     */
    public RtfRowWriter( @Nonnull OutputBuffer outBuffer ) {
        buffer = outBuffer;
    }

    /**
     * Write the RTF row definition to the given output stream
     * 
     * @param row the row index
     * @param left the left position
     * @param top the top position
     * @param gap the column gap
     * @param rowHeight the height of the row, written as negative value
     */
    public void writeFloatingRow( int row, int left, int top, int gap, int rowHeight ) {
        // The row is placed relative to the page by \tpvpg and \tphpg. The gap is added to \tposx
        // and \trleft is -gap: left 720 and gap 108 give \tposx828 and \trleft-108.
        buffer.write( TROWD );
        buffer.write( IROW );
        buffer.writeIntAsString( row );
        buffer.write( TPVPG );
        buffer.write( TPHPG );

        buffer.write( TPOSX );
        buffer.writeIntAsString( left + gap );
        buffer.write( TPOSY );
        buffer.writeIntAsString( top );

        buffer.write( TRRH );
        // A negative \trrh makes the row height exact instead of a minimum, so rowHeight 300 is
        // written as \trrh-300.
        buffer.writeIntAsString( -rowHeight );

        buffer.write( TRGAPH );
        buffer.writeIntAsString( gap );

        buffer.write( TRLEFT );
        buffer.writeIntAsString( -gap );
    }

    /**
     * Write the RTF row definition to the given output stream
     * 
     * @param row the row index
     * @param left the left position
     * @param gap the column gap
     * @param rowHeight the height of the row, written as negative value
     */
    public void writeRow( int row, int left, int gap, int rowHeight ) {
        // Neither row method writes \row. The cell definitions must follow, and then
        // writeRowTerminator.
        buffer.write( TROWD );
        buffer.write( IROW );
        buffer.writeIntAsString( row );

        // Here the gap is added to \trleft: left 720 with gap 108 gives \trleft828\trgaph108.
        buffer.write( TRLEFT );
        buffer.writeIntAsString( left + gap );
        buffer.write( TRRH );
        buffer.writeIntAsString( -rowHeight );
        buffer.write( TRGAPH );
        buffer.writeIntAsString( gap );
    }

    /**
     * Writes the terminating \row control word to this object's parent output stream.
     */
    public void writeRowTerminator() {
        buffer.write( ROW );
    }
}
