/*
 * Encodes integer ARGB pixels as 8-bit-per-channel RGB PNG rows. Each setPixels call builds every
 * row in the reused byte_ buffer and appends it to the inherited if__2 stream.
 */
package com.bridalix.image;

import java.awt.image.ColorModel;
import java.io.IOException;

/**
 * This PNG encoder encodes image to 24-bit RGB PNG bytestream.
 */
public class c extends b
{

    /**
     * Constructs a new encoder.
     * 
     * @param filtering the mode passed to the base encoder.
     */
    c( int filtering )
    {
        super( filtering );

        // The value 2 is the PNG color type for RGB truecolor without alpha.
        int_ = 2;
    }

    /**
     * {@inheritDoc}
     */
    public void setPixels( int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize )
    {
        if( model == null || pixels == null )
            return;

        if( byte_ == null || byte_.length < ( scansize * 3 + 1 ) )
        {
            // A row needs one filter byte plus 3 bytes per pixel, so a scansize of 100 gives 301
            // bytes; the buffer only grows, never shrinks.
            byte_ = new byte[scansize * 3 + 1];
        }

        for( int i = off, k = 0; k < h; k++, i = off + k * scansize )
        {
            // Filter type 0 means no filtering for this row.
            byte_[0] = 0;

            int idx = 1;
            for( int j = 0; j < w; j++ )
            {

                // Alpha in bits 24-31 is dropped: 0xFF336699 gives the bytes 0x33, 0x66, 0x99.
                byte_[idx] = (byte)( ( pixels[i] >> 16 ) & 0xff );
                byte_[idx + 1] = (byte)( ( pixels[i] >> 8 ) & 0xff );
                byte_[idx + 2] = (byte)( ( pixels[i] ) & 0xff );
                idx += 3;
                i++;
            }

            try
            {
                // Any IOException is swallowed, so that row is lost without notice.
                if__2.write( byte_, 0, w * 3 + 1 );
            }
            catch( IOException e )
            {
            }

        }

    }

}
