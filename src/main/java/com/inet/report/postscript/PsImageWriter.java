package com.inet.report.postscript;

import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;

import java.awt.Image;
import java.util.zip.DeflaterOutputStream;

/**
 * This builds PostScript images for report output
 */
class PsImageWriter {

    private PsDocumentWriter owner;

    /**
     * Stays 1 when no owner is given. Every write method returns early below level 3, so such an
     * instance writes nothing.
     */
    private int level = 1;

    private final OutputBuffer deflated;

    /**
     * Create a new image writer for the given document
     */
    PsImageWriter( PsDocumentWriter owner ) {
        super();
        deflated = new OutputBuffer();
        if( owner == null ) {
            return;
        }
        this.owner = owner;
        level = owner.getLevel();
    }

    /**
     * Write an image header.
     *
     * @param width image width
     * @param height image height
     * @param dictName Name of Image
     */
    private String writeImageHeader( double width, double height, String dictName, OutputBuffer scratchBuffer ) {
        // The data source reads the rest of the current file through FlateDecode, so the
        // compressed bytes must follow this header directly. writeImage appends them after the
        // color branch.
        scratchBuffer.writeString( "/" + dictName + " currentfile /FlateDecode filter def" + "\n" );
        scratchBuffer.writeString( "q\n" );
        scratchBuffer.writeString( "{  \n" );
        scratchBuffer.writeString( " /DeviceRGB setcolorspace\n" );
        scratchBuffer.writeString( "  << /ImageType 1\n" );
        scratchBuffer.writeString( "     /Width " + ( int )width + "\n" );
        scratchBuffer.writeString( "     /Height " + ( int )height + "\n" );
        scratchBuffer.writeString( "     /BitsPerComponent 8\n" );
        // Three 0..1 pairs with 8 bits each match the RGB triples produced by the color writers.
        scratchBuffer.writeString( "     /Decode [0 1 0 1 0 1]\n" );
        // The matrix maps the width x height samples onto the unit square, which is why writeImage
        // scales by scaleX scaleY first. For 200 x 100 this gives "[ 200.0 0 0 100.0 0 0 ]",
        // because doubles print with ".0".
        scratchBuffer.writeString( "     /ImageMatrix [ " + width + " 0 0 " + height + " 0 0 ]" + "\n" );
        scratchBuffer.writeString( "     /DataSource " + dictName + "\n" );
        scratchBuffer.writeString( "  >> image\n" );
        scratchBuffer.writeString( "} exec\n" );
        return "imageData";
    }

    /**
     * Write an image to a stream
     *
     * @param trans image translate
     * @param image Image to write
     * @param model Color model of image
     * @param width Width in pixels
     * @param height Height in pixels
     * @param scaleX Horizontal scale
     * @param scaleY Vertical scale
     * @param objPixels array of pixels
     * @param scratchBuffer Scratch buffer to use
     * @param skipTranslate skip translation transform
     * @param forgroundTransp transparent spot
     */
    protected void writeImage( int[] trans, Image image, java.awt.image.ColorModel model, int width, int height,
            int scaleX, int scaleY, Object objPixels, OutputBuffer scratchBuffer, boolean skipTranslate,
            boolean forgroundTransp ) {
        // Below level 3 nothing is written here.
        if( level < 3 ) // handled at the writer level
        {
            return;
        }
        if( scratchBuffer == null ) {
            return;
        }
        if( objPixels == null ) {
            return;
        }
        // Built in a separate buffer and copied to scratchBuffer only at the end. If the color
        // model is unsupported, scratchBuffer receives nothing, not even the header.
        OutputBuffer saveFileBuffer = new OutputBuffer();

        if( !skipTranslate ) {
            // trans must hold at least two entries unless the translation is skipped.
            saveFileBuffer.writeString( "" + trans[0] + " " + trans[1] + " translate " + "\n" );
        }
        saveFileBuffer.writeString( "" + scaleX + " " + scaleY + " scale" + "\n" );

        writeImageHeader( width, height, "dictionaryNameF", saveFileBuffer );

        if( model instanceof java.awt.image.ComponentColorModel ) {
            // A ComponentColorModel requires image to be a BufferedImage, because of this cast.
            // The band size passed is 4.
            writeComponentColor( ( ( java.awt.image.BufferedImage )image ).getType(),
                    ( java.awt.image.ComponentColorModel )model, objPixels, saveFileBuffer, true, 4 );
        } else if( model instanceof java.awt.image.DirectColorModel ) {
            writeDirectColor( width, height, ( java.awt.image.DirectColorModel )model, objPixels, saveFileBuffer );
        } else if( model instanceof java.awt.image.IndexColorModel ) {
            writeIndexedColor( width, height, ( java.awt.image.IndexColorModel )model, objPixels, saveFileBuffer );
        } else {
            return;
        }
        // Write image data.

        try {
            // deflated holds the output of compress from the branch above. It is cleared after
            // copying so the next image starts empty.
            deflated.writeTo( saveFileBuffer );
            deflated.reset();
        } catch( Exception ex ) {
            ReportHelper.error( ex.getMessage() );
        }
        // A newline separates the binary data from the operators that follow.
        saveFileBuffer.write( 0x0A );

        PostScriptOps.restoreGraphicsState( saveFileBuffer );

        // undo save graphics state
        if( skipTranslate ) {
            // With skipTranslate two restores are emitted instead of one.
            PostScriptOps.restoreGraphicsState( saveFileBuffer );
        }
        saveFileBuffer.writeTo( scratchBuffer );
        saveFileBuffer.reset();
    }

    /**
     * Write uncompressed direct color data
     *
     * @param width img width
     * @param height img height
     * @param dColorModel Direct color mode we're writing out
     * @param objPixels Pixel data
     * @param scratchBuffer Buffer to write image into
     *
     */
    private void writeDirectColor( int width, int height, java.awt.image.DirectColorModel dColorModel,
            Object objPixels, OutputBuffer scratchBuffer ) {
        if( level < 3 ) // handled at the writer level
        {
            return;
        }

        // Only the low 24 bits are used: bits 16..23, 8..15 and 0..7 become R, G and B, and alpha
        // is dropped. For example, 0xFF336699 becomes 0x33 0x66 0x99. The model's masks are not
        // consulted.
        int position = 0;
        dColorModel.getAlphaMask();

        // Pixels that are not int[] produce no data, so compress is not called.
        if( objPixels instanceof int[] ) {
            int[] iPixels = ( int[] )objPixels;
            byte[] btPixels = new byte[3 * iPixels.length];
            for( int n = 0; n < iPixels.length; n++ ) {
                int pix = iPixels[n];
                btPixels[position++] = ( byte )( pix >> 16 );
                btPixels[position++] = ( byte )( pix >> 8 );
                btPixels[position++] = ( byte )pix;
            }
            compress( btPixels, btPixels.length );
        }

    }

    /**
     * Write out indexed color
     *
     * @param width Image width
     * @param height Image height
     * @param iColorModel Index model: This lets the program know what color have
     *            slots
     * @param objPixels pixel data
     * @param scratchBuffer Buffer to write image data into
     *
     */
    private void writeIndexedColor( int width, int height, java.awt.image.IndexColorModel iColorModel, Object objPixels,
            OutputBuffer scratchBuffer ) {
        if( level < 3 ) // handled at the writer level
        {
            return;
        }
        try {

            byte[] btPixels;
            int position = 0;

            if( objPixels instanceof int[] ) {
                int[] iPixels = ( int[] )objPixels;
                btPixels = new byte[3 * iPixels.length];
                for( int n = 0; n < iPixels.length; n++ ) {
                    // Each pixel is an index into the color model's palette. Three output bytes
                    // are written per pixel.
                    int pix = iColorModel.getRGB( iPixels[n] );
                    btPixels[position++] = ( byte )( pix >> 16 );
                    btPixels[position++] = ( byte )( pix >> 8 );
                    btPixels[position++] = ( byte )pix;
                }

            } else {
                // Any type other than int[] or byte[] fails this cast; the exception is printed
                // and nothing is compressed.
                byte[] btPixels1 = ( byte[] )objPixels;
                btPixels = new byte[3 * btPixels1.length];
                for( int n = 0; n < btPixels1.length; n++ ) {
                    // Masking with 0xFF makes a byte of -56 address palette entry 200 instead of a
                    // negative index.
                    int pix = iColorModel.getRGB( ( 0x00FF & btPixels1[n] ) );
                    btPixels[position++] = ( byte )( pix >> 16 );
                    btPixels[position++] = ( byte )( pix >> 8 );
                    btPixels[position++] = ( byte )pix;
                }
            }
            compress( btPixels, btPixels.length );
        } catch( Exception e ) {
            ReportHelper.printStackTrace( e );
        }
    }

    /**
     * Write Component Color data
     *
     * @param bufferedType BufferedImage type of the image, reported if the data can't be handled
     * @param compModel Color model for the buffer info
     * @param objData Raw image data
     * @param scratchBuffer Buffer writing image data into
     * @param datatype true to convert the raw data into RGB triples
     * @param thisbandsize Band size to use
     *
     */
    private void writeComponentColor( int bufferedType, java.awt.image.ComponentColorModel compModel, Object objData,
            OutputBuffer scratchBuffer, boolean datatype, int thisbandsize ) {
        if( level < 3 ) // handled at the writer level
        {
            return;
        }
        byte[] unsafe3 = null;
        byte[] bpixels = null;

        if( objData instanceof byte[] ) {

            unsafe3 = ( byte[] )objData;
            // Output holds 3 bytes per input band group. For example, 40 bytes with band size 4
            // give 10 pixels and 30 bytes.
            int len1 = unsafe3.length;
            len1 /= thisbandsize;
            len1 *= 3;
            bpixels = new byte[len1];
            int position = 0;

            if( datatype ) {
                if( thisbandsize == 4 ) {
                    // drop the alpha byte and reverse the color order
                    for( int val = 0; val < unsafe3.length - 3; val += thisbandsize ) {
                        bpixels[position++] = unsafe3[val + 3];
                        bpixels[position++] = unsafe3[val + 2];
                        bpixels[position++] = unsafe3[val + 1];
                    }
                } else {
                    // Other band sizes take the first three bytes in order. The array length must
                    // be a multiple of the band size, and the band size must be at least 3.
                    for( int val = 0; val < unsafe3.length; val += thisbandsize ) {
                        bpixels[position++] = unsafe3[val];
                        bpixels[position++] = unsafe3[val + 1];
                        bpixels[position++] = unsafe3[val + 2];
                    }

                }
            }
        } else {
            // For data that is not byte[], bpixels stays null, so compress below writes nothing.
            ReportHelper.error( " ComponentImageZip MISSING else  >>>>>> " + bufferedType );
        }
        compress( bpixels, bpixels == null ? 0 : bpixels.length );
    }

    /**
     * Take the binary image data and compress it using ZIP so we can write out
     * a PostScript stream based on it
     *
     */
    private void compress( byte[] objData, int len2 ) {
        // A null input leaves deflated unchanged.
        if( objData == null ) {
            return;
        }
        deflated.reset();

        try {

            // The default Deflater writes the zlib format that FlateDecode reads. Level 8 is used,
            // with a 256-byte stream buffer.
            java.util.zip.Deflater deflater = new java.util.zip.Deflater();
            deflater.setLevel( 8 );
            DeflaterOutputStream ds = new DeflaterOutputStream( deflated, deflater, 256 );
            ds.write( objData, 0, len2 );
            // close must come before end: it flushes the remaining data and finishes the stream,
            // and end then releases the deflater.
            ds.close();
            deflater.end();

        } catch( Throwable ex ) {
            // Errors are only logged, and deflated may hold partial data.
            ReportHelper.error( ex.getMessage() );
        }
    }

}
