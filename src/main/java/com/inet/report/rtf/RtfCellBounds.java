/*
 * Writes RTF absolute-position commands (width, height, x, y) for a cell and keeps the last
 * written bounds in a four-slot array. writeCellPosition is the entry point. When checkChanged is
 * set and an earlier call has already run, it first calls writeBoundsIfChanged. If the new bounds
 * repeat the stored ones, that method emits a braced empty paragraph placed at zero. It does this
 * by calling writeCellPosition again with checkChanged false, so the recursion stops after one
 * level.
 */
package com.inet.report.rtf;

import com.inet.report.biff.OutputBuffer;

/**
 * RTF position tracking. Stores the last written bounds and writes
 * positioning commands.
 */
public class RtfCellBounds
{
    /**
     * Starts true, so the first writeCellPosition call never compares against the stored bounds.
     */
    private boolean needsReset = true;
    /**
     * Slots hold x, y, width and height in that order, matching the setBounds arguments.
     */
    private int[] bounds = new int[4];

    RtfCellBounds( RtfDocumentWriter document )
    {
    }

    int[] getBounds()
    {
        return this.bounds;
    }

    void setBounds( int x, int y, int width, int height )
    {
        this.bounds[0] = x;
        this.bounds[1] = y;
        this.bounds[2] = width;
        this.bounds[3] = height;
    }

    void writeCellPosition( OutputBuffer output, int x, int y, int width, int height, boolean exactHeight, boolean checkChanged )
    {
        if( !this.needsReset && checkChanged )
        {
            this.writeBoundsIfChanged( output, x, y, width, height, exactHeight );
        }

        output.write( RtfUtil.ABS_WIDTH );
        output.writeIntAsString( width );
        output.write( RtfUtil.ABS_HEIGHT );
        if( exactHeight )
        {
            // A negative height value marks the height as exact in RTF, so a height of 300 is
            // written as -300.
            output.writeIntAsString( -height );
        }
        else
        {
            output.writeIntAsString( height );
        }

        output.write( RtfUtil.POS_X );
        output.writeIntAsString( x );
        output.write( RtfUtil.POS_Y );
        output.writeIntAsString( y );
        // Overwrites the zero bounds that the nested call in writeBoundsIfChanged may have stored.
        this.setBounds( x, y, width, height );
        this.needsReset = false;
    }

    private void writeBoundsIfChanged( OutputBuffer output, int x, int y, int width, int height, boolean exactHeight )
    {
        int[] lastBounds = this.getBounds();
        // The repeat is only acted on when x is non-negative; any difference in the four values
        // just stores the new bounds.
        if( lastBounds[0] == x && lastBounds[1] == y && lastBounds[2] == width && lastBounds[3] == height && x >= 0 )
        {
            // The bytes 123 and 125 are the RTF group braces around the zero-sized empty
            // paragraph.
            output.write( 123 );
            output.write( RtfUtil.PARD );
            this.writeCellPosition( output, 0, 0, 0, 0, exactHeight, false );
            output.write( RtfUtil.PAR );
            output.write( 125 );
        }
        else
        {
            this.setBounds( x, y, width, height );
        }
    }
}
