package com.bridalix.image;

import java.awt.image.ColorModel;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This encoder outputs 16 bit gray PNG bytestream.
 * <p>
 * Pixels are converted to gray as follows: <br>
 * gray = 0.3 R + 0.59 G + 0.11 B <br>
 */
public class d extends b
{
    /**
     * Construct a new encoder.
     * 
     * @param filtering the mode passed to the base encoder.
     */
    d( int filtering )
    {
        super( filtering );

        // PNG color type 0 is grayscale.
        int_ = 0; // color type of the image
    }

    /**
     * Use this method to set the dimensions of the image.
     * 
     * @param width the width of the image.
     * @param height the height of the image.
     */
    public void setDimensions( int width, int height )
    {
        try_.reset();

        try
        {
            DataOutputStream ihdrBuf = new DataOutputStream( try_ );

            // Write the header
            ihdrBuf.write( "IHDR".getBytes() );

            // Width
            ihdrBuf.writeInt( width );

            // Height
            ihdrBuf.writeInt( height );

            // Bit depth + color type + compression method + filter method +
            // interlace method
            ihdrBuf.write( 16 );
            // With bit depth 16, each gray sample takes two bytes, high byte first.
            ihdrBuf.write( int_ );
            ihdrBuf.write( 0 );
            ihdrBuf.write( 0 );
            ihdrBuf.write( 0 );
        }
        catch( IOException io )
        {
        }
    }

    /**
     * Use this method to pass truecolor pixel values to the encoder.
     */
    public void setPixels( int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize )
    {
        if( model == null || pixels == null )
            return;

        // A row needs one filter byte plus 2 bytes per pixel; width 100 needs 201.
        if( byte_ == null || byte_.length < ( w * 2 + 1 ) )
        {
            byte_ = new byte[w * 2 + 1];
        }

        for( int i = 0, k = 0; k < h; k++ )
        {
            i = off + k * scansize;
            byte_[0] = 0;

            int idx = 1;
            for( int j = 0; j < w; j++ )
            {
                int g;
                int r = ( pixels[i] >> 16 ) & 0xff;
                int gr = ( pixels[i] >> 8 ) & 0xff;
                int b = ( pixels[i] ) & 0xff;
                // Equal channels are copied as they are, so gray input keeps its exact value
                // without rounding.
                if( r == gr && r == b )
                {
                    g = r;
                }
                else
                {
                    // The result is truncated, not rounded; pure red 255 gives 76.5, stored as 76.
                    g = (int)( ( r * 0.3 ) + ( gr * 0.59 ) + ( b * 0.11 ) );
                }
                // Only the high byte is set, and idx skips the low byte. With that byte at 0, gray
                // 76 becomes the sample 76 * 256.
                byte_[idx] = (byte)g;
                idx += 2;
                i++;
            }

            try
            {
                if__2.write( byte_, 0, w * 2 + 1 );
            }
            catch( IOException e )
            {
            }
        }
    }

}
