package com.bridalix.image;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This PNG encoder encodes image to 8 bit Indexed PNG bytestream.
 */
public class a_2 extends e
{

    /**
     * Alpha values for the palette stored as tRNS chunk.
     */
    protected ByteArrayOutputStream j;

    /**
     * A tRNS chunk containing the first transparent index in the palette.
     */
    protected ByteArrayOutputStream h;

    private boolean i;

    /**
     * Consruct a new encoder.
     * 
     * @param filtering the mode passed to the base encoder.
     */
    a_2( int filtering )
    {
        super( filtering );
        j = new ByteArrayOutputStream();
        h = new ByteArrayOutputStream();

        int_ = 5;
    }

    /**
     * Write image to the output stream.
     * 
     * @param img the image to be saved.
     * @param os the output stream where the image should be saved.
     * @exception IOException if the image cannot be written to the stream.
     */
    synchronized void a( Image img, DataOutputStream os ) throws IOException
    {
        // Both tRNS buffers and the flag are restarted per image, so one encoder can be reused.
        // Being synchronized keeps two images from filling them at once.
        j.reset();
        j.write( "tRNS".getBytes() );
        h.reset();
        h.write( "tRNS".getBytes() );
        i = false;

        super.a( img, os );
    }

    /**
     * Write chunks to the output stream.
     * 
     * @param os the output stream where the image should be saved.
     * @exception IOException if the image cannot be written to the stream.
     */
    protected void a( DataOutputStream os ) throws IOException
    {
        // PNG order is kept: header first, then void_ with its alphas in j, or b with h, and do__2
        // last.
        a( try_, os );

        if( !d )
        {
            a( void_, os );
            a( j, os );
        }
        else
        {
            a( b, os );
            a( h, os );
        }

        a( do__2, os );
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
            ihdrBuf.write( 8 );
            // Color type 3 is PNG indexed color. The three zeros select deflate compression,
            // adaptive filtering and no interlace.
            ihdrBuf.write( 3 );
            ihdrBuf.write( 0 );
            ihdrBuf.write( 0 );
            ihdrBuf.write( 0 );

        }
        catch( IOException io )
        {
        }
    }

    /**
     * Use this method to pass RGB (+alpha) pixel values to the encoder.
     */
    public void setPixels( int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize )
    {
        if( model == null || pixels == null )
            return;

        int i = 0;

        if( !char_ && ( ( e == 1 ) || ( e == 0 ) ) )
        {
            if__2();
            char_ = true;
        }

        // The transparent index is written only once per image, since i is reset in a(Image,
        // DataOutputStream).
        if( !this.i )
        {
            // write transparent index number, here 0.
            this.h.write( 0 );
            this.i = true;
        }

        // long_ counts the bytes in void_ after its first four. Dividing by 3 gives the next
        // palette index, so 6 bytes give index 2.
        long_ = void_.size() - 4;

        for( int j, k = 0; k < h; k++ )
        {
            // goto_ is not reset per row, so rows follow each other, each led by filter type 0
            // (none).
            i = off + k * scansize;
            else_[goto_] = 0;
            byte_[goto_] = 0;
            goto_++;
            for( j = 0; j < w; j++ )
            {
                if( ( e == 1 ) || ( e == 0 ) )
                {
                    if( model.getAlpha( pixels[i] ) == 0 )
                        else_[goto_] = 0;
                    else
                        do__2( pixels[i] );
                }
                if( ( e == 2 ) || ( e == 0 ) )
                {
                    int n = c.a( pixels[i] );

                    // 768 bytes is 256 RGB triples. Once that is reached, new colours keep n at -1
                    // and are written as index 0.
                    if( ( n == -1 ) && ( long_ < 768 ) )
                    {
                        void_.write( (byte)model.getRed( pixels[i] ) );
                        void_.write( (byte)model.getGreen( pixels[i] ) );
                        void_.write( (byte)model.getBlue( pixels[i] ) );
                        this.j.write( (byte)model.getAlpha( pixels[i] ) );
                        n = long_ / 3;
                        c.a( pixels[i], n );
                        long_ += 3;
                    }
                    if( n >= 0 )
                    {
                        byte_[goto_] = (byte)n;
                    }
                    else
                    {
                        byte_[goto_] = 0;
                    }

                }
                goto_++;
                i++;
            }
            // d is only ever set to true here, never cleared. From then on a(DataOutputStream)
            // writes b and h instead of the palette.
            if( ( e == 1 ) ||
                ( ( e == 0 ) && ( long_ >= 768 ) ) )
            {
                d = true;
            }
        }

    }

    /**
     * Use this method to pass paletted pixel values to the encoder.
     */
    public void setPixels( int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize )
    {
        if( model == null || pixels == null )
            return;

        // The palette is taken from the first call only. A model that is not an IndexColorModel
        // throws ClassCastException.
        if( !char_ )
        {
            byte[] alpha = new byte[256];
            byte[] red = new byte[256];
            byte[] green = new byte[256];
            byte[] blue = new byte[256];
            ( (IndexColorModel)model ).getAlphas( alpha );
            ( (IndexColorModel)model ).getReds( red );
            ( (IndexColorModel)model ).getGreens( green );
            ( (IndexColorModel)model ).getBlues( blue );

            // A model with fewer than 256 entries leaves the rest of the arrays zero, so exactly
            // 256 entries are always written.
            for( int i = 0; i < 256; i++ )
            {
                void_.write( red[i] );
                void_.write( green[i] );
                void_.write( blue[i] );
                j.write( alpha[i] );
            }
            char_ = true;
        }
        try
        {
            // Write the rows of pixels
            // Each row is filter byte 0 followed by w bytes taken from off, one scansize apart.
            for( int k = 0; k < h; k++ )
            {
                if__2.write( 0 );
                if__2.write( pixels, off + k * scansize, w );
            }
        }
        catch( IOException e )
        {
        }
    }

}
