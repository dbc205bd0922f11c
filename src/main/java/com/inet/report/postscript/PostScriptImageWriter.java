/*
 * Converts Java AWT images into PostScript image operators and writes them into OutputBuffer
 * streams for a PsDocumentWriter context. The draw methods add the page margins and the renderer's
 * base and cursor offsets to the box, store the box in the shared imageBounds array and pass it to
 * writeImage. writeImage takes the image's pixel data and color model and picks one of several
 * routes: inline hex data read with currentfile at level 1 or when encoding is enabled, a named
 * array resource kept in a separate image stream at higher levels, or a masked ImageType 4 image
 * when a level 3 probe finds a fully transparent color. The pixel writers share the level,
 * transparencyFound and transparentColor fields, so the probe must run before
 * convertTransparentImage and writeImageMask read them. Large images at level 3 on a server go to
 * PsImageWriter, and encoding goes to PsImageEncoder.
 */
package com.inet.report.postscript;

import com.inet.report.ReportEnvironment;
import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.util.HashMap;

class PostScriptImageWriter {
    /**
     * Shared ImageObserver passed to Image.getWidth and getHeight; for images that are still
     * loading these calls can return -1, and drawBlendedImage corrects that from the PixelGrabber
     * result.
     */
    private static final Component imageObserver = new Panel(); //java.awt.Component

    static final String IMAGE_PREFIX = "image_"; //$NON-NLS-1$

    /**
     * Byte form of IMAGE_PREFIX, compared byte by byte in parseImageName.
     */
    static final byte[] imagePrefixBytes = IMAGE_PREFIX.getBytes();

    private PsDocumentWriter context;

    private PostScriptRenderer layout;

    /**
     * PostScript language level taken from the context; it stays 1 when the constructor gets a
     * null context. writeImage sets it to 1 for a while on its inline route, so the pixel writers
     * emit the readhexstring procedure.
     */
    private int level = 1;

    private OutputBuffer output;

    /**
     * Maps an Image, or a trimmed image id, to the resource name defined for it in imageStream, so
     * a repeated image is defined once; it is created lazily together with imageStream.
     */
    private HashMap imageNames;

    /**
     * Number of the last resource name handed out; the next name is IMAGE_PREFIX followed by the
     * incremented value, e.g. image_1 and then image_2.
     */
    private int imageCounter;

    /**
     * Separate buffer that collects the global image array definitions; it is null until the first
     * defineImageResource call and is exposed through getImageStream.
     */
    private OutputBuffer imageStream;

    /**
     * Set by the pixel writers only; writeImage clears it before its level 3 probe and reads it to
     * choose the masked route.
     */
    private boolean transparencyFound = false; // set when a transparent color was found

    /**
     * Holds the first fully transparent color found; replaceTransparentIndex can swap it for a
     * replacement value, which writeImageMask then uses as the mask color.
     */
    private int transparentColor = 0; // transparent color in image

    /**
     * Scratch box of x, y, width and height that every draw method reuses and passes to writeImage
     * as sBox; each call overwrites it.
     */
    private int[] imageBounds = new int[4];

    /**
     * @param context PsDocumentWriter
     */
    PostScriptImageWriter( PsDocumentWriter context ) {
        // With a null context the constructor returns early, leaving context, layout and output
        // null and level at 1.
        if( context == null ) {
            return;
        }
        this.context = context;
        // The cast requires the context's renderer to be a PostScriptRenderer; its base, cursor
        // and alternate y offsets position every image.
        this.layout = (PostScriptRenderer)context.getRenderer();

        this.level = context.getLevel();

        // All draw methods append their finished PostScript to the context's color stream.
        output = context.getColorStream();
    }

    /**
    * @param img     Image
    * @param x       int
    * @param y       int
    * @param width   int
    * @param height  int
    * @param background  Color
    * @return boolean
    */
    boolean drawBlendedImage( Image img, int x, int y, int width, int height, Color background ) {
        int x0 = 0, y0 = 0;
        // Flattens the image's alpha onto a background and produces opaque RGB triples. Width and
        // height can be -1 if the image has not loaded yet; in that case they are taken from the
        // grabber after grabbing.
        int w = img.getWidth( imageObserver );
        int h = img.getHeight( imageObserver );

        // With forceRGB set to true the grabber delivers default ARGB ints, so the shifts below
        // read alpha, red, green and blue at bits 24, 16, 8 and 0.
        PixelGrabber pg = new PixelGrabber( img, x0, y0, w, h, true );
        try {
            pg.grabPixels();
        } catch( InterruptedException e ) {
            // Failures are only reported; the method carries on with whatever pixels the grabber
            // holds.
            ReportHelper.error( "interrupted waiting for pixels!" ); //$NON-NLS-1$
        }
        if( (pg.getStatus() & ImageObserver.ABORT) != 0 ) {
            ReportHelper.error( "image fetch aborted or errored" ); //$NON-NLS-1$
        }
        if( w < 0 || h < 0 ) {
            w = pg.getWidth();
            h = pg.getHeight();
        }
        int[] rawpixels = (int[])pg.getPixels();
        if( rawpixels.length != (w * h) ) {
            ReportHelper.error( "invalid image size " + rawpixels.length ); //$NON-NLS-1$
        }

        int br = 255;
        int bg = 255;
        int bb = 255;
        // Three bytes per pixel, filled in row order; the index m advances by three for each
        // pixel.
        byte[] pixels = new byte[w * h * 3];
        byte[] mask = null;
        int m = 0;
        if( background != null ) {
            int bkg_r = background.getRed();
            int bkg_g = background.getGreen();
            int bkg_b = background.getBlue();

            for( int i = 0; i < rawpixels.length; i++ ) {
                int a = (rawpixels[i] >> 24) & 0xff;
                // Alpha below 20 counts as fully transparent and takes the background color. Alpha
                // of 250 or more counts as opaque and keeps the pixel color. Values in between are
                // blended by blendChannel.
                if( a < 20 ) {
                    pixels[m++] = (byte)bkg_r;
                    pixels[m++] = (byte)bkg_g;
                    pixels[m++] = (byte)bkg_b;
                } else {
                    int r = (rawpixels[i] >> 16) & 0xff;
                    int g = (rawpixels[i] >> 8) & 0xff;
                    int b = (rawpixels[i]) & 0xff;
                    if( a < 250 ) {
                        pixels[m++] = blendChannel( bkg_r, r, a );
                        pixels[m++] = blendChannel( bkg_g, g, a );
                        pixels[m++] = blendChannel( bkg_b, b, a );
                    } else {
                        pixels[m++] = (byte)r;
                        pixels[m++] = (byte)g;
                        pixels[m++] = (byte)b;
                    }
                }
            }
        } else {
            // Without a background, fully transparent pixels are turned white before their RGB is
            // copied; other pixels keep their color whatever their alpha is.
            boolean hasmask = false;
            mask = new byte[w * h];
            for( int i = 0; i < rawpixels.length; i++ ) {
                byte b = mask[i] = (byte)((rawpixels[i] >> 24) & 0xff);
                if( b == 0 ) {
                    rawpixels[i] = 0xffffffff;
                }
                if( !hasmask && b != 0 && b != 0xffffffff ) {
                    hasmask = true;
                }
                pixels[m++] = (byte)((rawpixels[i] >> 16) & 0xff);
                pixels[m++] = (byte)((rawpixels[i] >> 8) & 0xff);
                pixels[m++] = (byte)((rawpixels[i]) & 0xff);
            }
            if( hasmask == false ) {
                mask = null;
            }
        }

        // pixels is passed as ready RGB data; unless PsImageEncoder handles it, writeImage writes
        // it out through writeRgbPixels.
        return drawImageWithData( img, x, y, width, height, pixels );
    }

    /**
     * Linear blend weighted by alpha out of 255: background 255, pixel 0 and alpha 128 give
     * (255*127 + 0*128)/255 = 127. Inputs are expected in 0..255, so the result fits an unsigned
     * byte.
     */
    private byte blendChannel( int channelBkg, int pixelChannel, int alpha ) {
        return (byte)((channelBkg * (0xff - alpha) + pixelChannel * alpha) / 0xff);
    }

    /**
    * @param img     Image
    * @param xBox    int
    * @param yBox    int
    * @param width   int
    * @param height  int
    * @param pixels  Object
    * @return        boolean
    */
    boolean drawImageWithData( Image img, int xBox, int yBox, int width, int height, Object pixels ) {
        // Only a non-BufferedImage without pixel data falls back to drawImageAt; a BufferedImage
        // with null pixels continues here, and writeImage then reads its raster instead.
        if( !(img instanceof BufferedImage) && pixels == null ) {
            return drawImageAt( img, xBox, yBox, width, height, true );
        }
        // Moves the box from report coordinates to page coordinates by adding the page margins and
        // the renderer's base and cursor positions, plus the alternate y offset for y.
        xBox = xBox + (context.getLeftMargin() + layout.getBaseX() + layout.getCursorX());
        yBox = yBox + (context.getTopMargin() + layout.getBaseY() + layout.getCursorY() + layout.getAltY());

        imageBounds[0] = xBox;
        imageBounds[1] = yBox;
        imageBounds[2] = width;
        imageBounds[3] = height;
        // enablePSImage and doNotTranslate are both true, so writeImage takes the encoder route
        // and uses pixels in place of the raster. The method always returns false.
        writeImage( img, imageBounds, output, null, true, true, pixels );
        return false;
    }

    /**
     * @param img image
     * @param x int
     * @param y int
     * @param width  int
     * @param height  int
     * @param doNotTranslate boolean
     * @return boolean
     */
    boolean drawImageAt( Image img, int x, int y, int width, int height, boolean doNotTranslate ) {

        // BufferedImages are written directly. Other images go through drawImageAtPosition, which
        // always writes a move and lets writeImage translate.
        if( img instanceof BufferedImage ) {
            x = x + (context.getLeftMargin() + layout.getBaseX() + layout.getCursorX());
            y = y + (context.getTopMargin() + layout.getBaseY() + layout.getCursorY() + layout.getAltY());

            this.imageBounds[0] = x;
            this.imageBounds[1] = y;
            this.imageBounds[2] = width;
            this.imageBounds[3] = height;

            if( !doNotTranslate ) {
                // Written only when translation is requested: the page coordinates followed by m.
                output.writeString( x + " " + " " + y + " m" + "\n" );
            }
            // enablePSImage is true here, so writeImage tries its encoder route with inline data.
            writeImage( img, imageBounds, output, null, true, doNotTranslate, null );
        } else {
            try {
                drawImageAtPosition( img, x, y, width, height );
            } catch( Exception ex ) {
                // Any exception on the non-buffered route is only logged as a warning, and the
                // image is skipped.
                ReportHelper.warn( "Someone has passed us an image " + img + " which is not a BufferedImage. Image ignored." );
            }
        }
        return false;
    }

    /**
     * @param img image
     * @param x int
     * @param y int
     * @param width  int
     * @param height  int
     * @return boolean
     */
    private boolean drawImageAtPosition( Image img, int x, int y, int width, int height ) {
        // Same offsetting as drawImageAt, but always with translation: the position is written
        // first, and writeImage then emits its own save, translate and scale when the encoder does
        // not take the image.
        boolean doNotTranslate = false;
        x = x + (context.getLeftMargin() + layout.getBaseX() + layout.getCursorX());
        y = y + (context.getTopMargin() + layout.getBaseY() + layout.getCursorY() + layout.getAltY());

        this.imageBounds[0] = x;
        this.imageBounds[1] = y;
        this.imageBounds[2] = width;
        this.imageBounds[3] = height;

        output.writeString( x + " " + " " + y + " m" + "\n" );

        writeImage( img, imageBounds, output, null, true, doNotTranslate, null );

        return false;
    }

    /**
    * @param img     Image
    * @param sBox    int[]
    * @param sOuput  OutputBuffer
    * @param imageid String
    * @param enablePSImage boolean
    * @param doNotTranslate boolean
    * @param javaObject Object
    */
    void writeImage( Image img, int[] sBox, OutputBuffer sOuput, String imageid, boolean enablePSImage, boolean doNotTranslate, Object javaObject ) {
        // Everything is built in this local buffer first and copied to sOuput at the end; the
        // level 3 delegation to PsImageWriter returns without copying it.
        final OutputBuffer output = new OutputBuffer();
        int w = 0, h = 0;
        BufferedImage image = null;
        ColorModel colorModel = null;
        Object rgbData = null;
        if( img instanceof BufferedImage ) {
            image = (BufferedImage)img;
        } else {

            // Images that are not BufferedImages are painted into a new ARGB buffer, so a raster
            // always exists; its color model is a DirectColorModel. The variable img still refers
            // to the original image.
            image = new java.awt.image.BufferedImage(
                    img.getWidth( imageObserver ), img.getHeight( imageObserver ),
                    BufferedImage.TYPE_INT_ARGB );

            image.getGraphics().drawImage( img, 0, 0, image.getWidth(), image.getHeight(), null );
            image.flush();

        }
        w = image.getWidth();
        h = image.getHeight();
        colorModel = image.getColorModel();
        // Caller-supplied pixel data replaces the raster only when doNotTranslate is also true;
        // otherwise the int or byte array backing the raster is used directly.
        if( doNotTranslate && javaObject != null ) {
            rgbData = javaObject;
        } else {
            DataBuffer daBuffer = image.getRaster().getDataBuffer();
            if( daBuffer instanceof DataBufferInt ) {
                rgbData = ((DataBufferInt)daBuffer).getData();

            } else {

                // Any buffer that is not int-backed is cast to DataBufferByte, so the array holds
                // packed byte samples such as ABGR or BGR.
                rgbData = ((DataBufferByte)daBuffer).getData();

            }
        }

        // Higher levels without encoding use named resources or a masked image. Level 1, or any
        // call with enablePSImage true, takes the inline hex route in the else branch.
        if( level != 1 && (!enablePSImage) ) {
            // Default scale of 15 units per source pixel, used when doNotTranslate keeps the
            // caller's box out of the output.
            int width = w * 15;
            int height = h * 15;

            if( !doNotTranslate ) {
                PostScriptOps.saveGraphicsState( output );
            }
            String writeImage = "";
            String imageDataName = "";
            transparencyFound = false;
            // The probe is skipped for TYPE_BYTE_BINARY images. Writing into a throwaway buffer
            // with useTransparency true makes the pixel writers set transparencyFound and
            // transparentColor when a fully transparent pixel exists; only those side effects are
            // kept.
            if( level >= 3 && ((img instanceof BufferedImage) == false || ((BufferedImage)img).getType() != BufferedImage.TYPE_BYTE_BINARY) ) {
                final OutputBuffer temp = new OutputBuffer();
                // write empty image to find out if image has transparent color
                writeNamedImage( img, colorModel, rgbData, "testdictionary", temp, true );
                temp.reset();
            }
            if( transparencyFound ) {
                // Indexed byte data is expanded to an ARGB image first. Each byte is read as an
                // unsigned index and looked up in the palette, so a byte of -1 becomes index 255,
                // and convertTransparentImage gets int pixels to search.
                if( colorModel instanceof IndexColorModel && (rgbData instanceof byte[]) ) {
                    BufferedImage img2 = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
                    int[] hbuffer = new int[((byte[])rgbData).length];
                    byte[] pixels = (byte[])rgbData;
                    for( int i = 0; i < pixels.length; i++ ) {
                        hbuffer[i] = colorModel.getRGB( 0x000000ff & ((int)pixels[i]) );
                    }
                    img2.setRGB( 0, 0, w, h, hbuffer, 0, w );
                    img = img2;
                }
                // replace transparent color with unique color index
                Object result = convertTransparentImage( img, colorModel, rgbData );
                // convertTransparentImage returns the updated image for int-backed BufferedImages,
                // an updated int array for raw int data, and null otherwise; on null, img and
                // rgbData stay as they were.
                if( result != null ) {
                    if( result instanceof Image ) {
                        img = (Image)result;
                    } else {
                        rgbData = result;
                    }
                }
                writeImage = "datastream";
                // Binds the pixel data, as a reusable hex-decoded stream, to the name datastream.
                // writeImageMask then defines the imageData procedure that draws this stream with
                // the transparent color masked out, receiving only the 24 RGB bits of
                // transparentColor.
                writeNamedImage( img, colorModel, rgbData, writeImage, output, true );
                imageDataName = writeImageMask( w, h, transparentColor & 0x00ffffff, writeImage, output );
            } else {
                // Delegation needs level 3, pixel data, a server environment and more than 20000
                // pixels (for example 200 by 101); the delegate writes straight to sOuput and this
                // method returns.
                if( level >= 3 && rgbData != null && ReportEnvironment.isServerEnabled() && w * h > 20000 ) { // large images are encoded by PsImageWriter
                    if( !doNotTranslate ) {
                        width = sBox[2];
                        height = sBox[3];
                    }

                    PsImageWriter imgEncoder = new PsImageWriter( context );

                    imgEncoder.writeImage( sBox, img, colorModel, w, h, width, height, rgbData, sOuput, doNotTranslate, false );

                    return;
                } else {
                    // rowi is the index that the data procedure written below uses to pick entries
                    // of the named image array; it is reset to -1 for each image.
                    output.writeString( "/rowi -1 def\n" );
                    // The image array is defined once per image or id in imageStream, and the
                    // existing name is returned when the same key comes again. direct is true for
                    // any color model that is not indexed.
                    writeImage = defineImageResource(
                            w, h, !(colorModel instanceof IndexColorModel), javaObject != null, colorModel, rgbData, img, enablePSImage, imageid );
                }
                // Width, height and 8 bits per component are the first three operands of
                // colorimage.
                output.writeString( w + " " + h + " " + 8 + "\n" );
            }
            if( !doNotTranslate ) {
                // With translation, the origin moves to the box corner and the image is scaled to
                // the box size, replacing the per-pixel default scale.
                output.writeString( sBox[0] + " " + sBox[1] + " translate " + "\n" );

                width = sBox[2];
                height = sBox[3];
            }
            output.writeString( width + " " + height + " scale" + "\n" );

            if( transparencyFound ) {
                // On the masked route the whole image is drawn by calling the imageData procedure
                // that writeImageMask defined.
                output.writeString( imageDataName + "\n" );
            } else {
                // The matrix [w 0 0 h 0 0] maps the image's w by h samples onto the unit square
                // that the scale above stretches to the box.
                output.writeString( "[ " + w + " 0 0 " + h + " 0 0]" + "\n" );
                // colorimage calls this procedure again and again until it has read w*h*3 bytes;
                // each call leaves the entry of the named array at index rowi.
                output.writeString( " { /rowi ++ " + writeImage + " rowi get } " + "\n" );
                // false selects one data source with interleaved samples, and 3 selects RGB,
                // matching the three bytes written per pixel.
                output.writeString( "false 3 colorimage\n" );
            }
            // restore graphics state
            PostScriptOps.restoreGraphicsState( output );
        } else { // level 1 or image encoding
            // The level is forced to 1 on this branch, so the pixel writers emit the inline
            // currentfile procedure and per-byte hex output; the saved level is put back on both
            // exits.
            int pslevel = this.level;
            this.level = 1;
            int width = w * 15;
            int height = h * 15;

            // With encoding enabled, the box size replaces the default scale and PsImageEncoder
            // gets the first try. When it reports true, its output is closed with a graphics
            // restore and the method returns; otherwise the inline hex route below follows.
            if( enablePSImage ) {
                width = sBox[2];
                height = sBox[3];

                boolean genericViewer = false;

                PsImageEncoder imgEncoder = new PsImageEncoder();

                if( imgEncoder.writeImage( sBox, enablePSImage, doNotTranslate, rgbData, colorModel, w, h, width, height, output ) ) {
                    PostScriptOps.restoreGraphicsState( output );
                    output.writeTo( sOuput );
                    this.level = pslevel;
                    return;
                }

            }

            if( !doNotTranslate ) {
                PostScriptOps.saveGraphicsState( output );
            }

            // pix holds one row of RGB samples, three bytes per pixel; readhexstring fills it from
            // the hex data that follows in the file.
            output.writeString( "/pix " + (w * 3) + " string def " + "\n" );
            output.writeString( w + " " + h + " " + 8 + "\n" );

            if( !doNotTranslate ) {
                output.writeString( sBox[0] + " " + sBox[1] + " translate " + "\n" );
                width = sBox[2];
                height = sBox[3];
            }

            output.writeString( width + " " + height + " scale" + "\n" );

            output.writeString( "[ " + w + " 0 0 " + h + " 0 0]" + "\n" );

            // Chooses the pixel writer: caller pixel data is already RGB, indexed models go
            // through the palette, direct models unpack packed ints, and any other model is
            // treated as a ComponentColorModel with interleaved byte samples.
            if( javaObject != null ) {
                writeRgbPixels( rgbData, output, false );
            } else if( colorModel instanceof IndexColorModel ) {
                // get the RGB values from image's color model
                writeIndexedPixels( (IndexColorModel)colorModel, rgbData, output, false );
            } else if( colorModel instanceof DirectColorModel ) {
                writeDirectColorPixels( (DirectColorModel)colorModel, rgbData, output, false );
            } else {
                // Byte samples default to four per pixel; only an actual TYPE_3BYTE_BGR
                // BufferedImage uses three. Images converted to ARGB above never reach this
                // branch, because their model is direct.
                int type = BufferedImage.TYPE_3BYTE_BGR;
                int componentSize = 4;
                if( img instanceof BufferedImage ) {
                    type = ((BufferedImage)img).getType();
                    if( type == BufferedImage.TYPE_3BYTE_BGR ) {
                        componentSize = 3;
                    }
                }
                writeComponentPixels( type, (ComponentColorModel)colorModel, rgbData, componentSize, output, false );
            }
            PostScriptOps.restoreGraphicsState( output );
            // Puts back the level saved before this branch.
            this.level = pslevel;
        }
        // Copies the finished PostScript to the caller's buffer in one piece.
        output.writeTo( sOuput );
    }

    /**
    * @param w     int
    * @param h     int
    * @param direct      boolean
    * @param data     boolean
    * @param colorModel  ColorModel
    * @param rgbData     Object
    * @param img         Image
    * @param isImageWriting boolean
    * @param imageid     String
    * @return String
    */

    private String defineImageResource( int w, int h, boolean direct, boolean data, ColorModel colorModel, Object rgbData, Image img, boolean isImageWriting, String imageid ) {
        // The first use creates the resource stream, the name map and the counter together, so all
        // three start empty at the same time.
        if( imageStream == null ) {
            imageStream = new OutputBuffer();
            imageCounter = 0;
            imageNames = new HashMap();
        }
        String writeImage = null;
        if( imageid == null ) {
            // Without an id, the lookup key is the Image object itself, so only the same instance
            // reuses a definition.
            writeImage = (String)imageNames.get( img );
        } else {
            writeImage = (String)imageNames.get( imageid );
        }
        if( writeImage != null ) {
            return writeImage;
        }
        // Example: the third new image gets the name image_3.
        writeImage = IMAGE_PREFIX + (++imageCounter);
        // Names are remembered only when isImageWriting is false; otherwise every call writes a
        // fresh definition. A blank or whitespace id falls back to the Image as key.
        if( isImageWriting == false ) {
            if( imageid != null && imageid.trim().length() != 0 ) {
                imageNames.put( imageid.trim(), writeImage );
            } else {
                imageNames.put( img, writeImage );
            }
        }
        // The array is defined in global VM between true setglobal and false setglobal, so a later
        // restore of local VM does not discard it.
        imageStream.writeString( " true setglobal " );
        imageStream.writeByte( '\n' ); 
        imageStream.writeByte( '/' );  
        imageStream.writeString( writeImage ); 
        imageStream.writeByte( ' ' ); 
        imageStream.writeByte( '[' ); 
        imageStream.writeByte( ' ' );
        imageStream.writeByte( '\n' );
        // data selects caller-supplied RGB bytes, direct selects component or direct models, and
        // anything else is treated as indexed. The level is above 1 on this path, so the writers
        // produce a hex dump for the array body.
        if( data ) {
            writeRgbPixels( rgbData, imageStream, false );
        } else if( direct ) {
            // in this case the given colormodel is used to determine the RGB values
            // so that a palette can be encoded
            if( colorModel instanceof ComponentColorModel ) {
                // Requires img to be a BufferedImage, because its type decides which formats carry
                // alpha.
                writeComponentPixels( ((BufferedImage)img).getType(), (ComponentColorModel)colorModel, rgbData, 4, imageStream, false );
            } else {
                writeDirectColorPixels( (DirectColorModel)colorModel, rgbData, imageStream, false );
            }
        } else {
            writeIndexedPixels( (IndexColorModel)colorModel, rgbData, imageStream, false );
        }
        imageStream.writeString( " ]  def " ); 
        imageStream.writeByte( '\n' ); 
        imageStream.writeString( " false setglobal " ); 
        imageStream.writeByte( '\n' );
        return writeImage;
    }

    /* end of method defineImageResource -------------------------------*/

    /**
    * @param colorModel DirectColorModel
    * @param image Object
    * @param output OutputBuffer
    * @param useTransparency boolean
    */
    private void writeDirectColorPixels( DirectColorModel colorModel, Object image, OutputBuffer output, boolean useTransparency ) {
        // get the bitmask for valid pixels
        int alphaMask = colorModel.getAlphaMask();
        int pixelValue = 0;
        // At level 1 the inline data procedure and the colorimage call come first, and the hex
        // data follows directly in the file for readhexstring to read; the other pixel writers use
        // the same header.
        if( level == 1 && useTransparency == false ) {
            output.writeString( "{currentfile pix readhexstring pop}\n" );
            output.writeString( "false 3 colorimage\n" );
        }
        // Only packed int pixels are written; for any other data only the closing newline is
        // written.
        if( image instanceof int[] ) {
            int[] imagary = (int[])image;
            int tot = imagary.length;

            // Normal level 2 or 3 output: the pixels become one RGB byte array written as a hex
            // dump. At level 2 or below, pixels with alpha under 255 go through
            // PdfColorState.applyAlpha with one minus the model's alpha over 255; an alpha of 51
            // gives 1 - 51/255 = 0.8.
            if( level != 1 && useTransparency == false ) {
                byte[] rgb = new byte[3 * tot];
                int j = 0;
                for( int i = 0; i < tot; i++ ) {
                    pixelValue = imagary[i];
                    int a = (imagary[i] >> 24) & 0xff;
                    if( this.level <= 2 && a >= 0 && a < 255 ) {
                        double alpha = 1d - colorModel.getAlpha( pixelValue ) / 255d;
                        // fill the passed byte array with the RGB values for the current pixel
                        rgb[j++] = PdfColorState.applyAlpha( pixelValue >> 16, alpha );
                        rgb[j++] = PdfColorState.applyAlpha( pixelValue >> 8, alpha );
                        rgb[j++] = PdfColorState.applyAlpha( pixelValue, alpha );

                    } else {
                        // fill the passed byte array with the RGB values for the current pixel
                        rgb[j++] = (byte)(pixelValue >> 16);
                        rgb[j++] = (byte)(pixelValue >> 8);
                        rgb[j++] = (byte)pixelValue;
                    }

                }
                // write the RGB byte array as a hex dump
                output.writeString( PostScriptOps.toHexDump( rgb ) );
            } else {
                // get the pixel values (color quantities coded in an int) and write them as hex to the file
                for( int i = 0; i < tot; i++ ) {
                    pixelValue = imagary[i];

                    // Level 1 or the transparency probe, written byte by byte. A pixel counts as
                    // transparent only when the model has an alpha mask and the pixel's alpha bits
                    // are all zero.
                    if( alphaMask != 0 && (pixelValue & alphaMask) == 0 ) {
                        // At level 3 the first transparent pixel's full value is kept in
                        // transparentColor and its own color is written, to be replaced later. At
                        // other levels transparent pixels are written as white, ff ff ff.
                        if( level == 3 ) {
                            if( !transparencyFound ) {
                                transparencyFound = true;
                                transparentColor = pixelValue;
                            }
                            // write first original color and later replace with unique color index
                            output.writeByteAsHexString( (byte)(pixelValue >> 16) );
                            output.writeByteAsHexString( (byte)(pixelValue >> 8) );
                            output.writeByteAsHexString( (byte)(pixelValue) );
                        } else {
                            /* background color */
                            pixelValue = 0xffffffff;
                            output.writeByteAsHexString( (byte)(pixelValue >> 16) );
                            output.writeByteAsHexString( (byte)(pixelValue >> 8) );
                            output.writeByteAsHexString( (byte)(pixelValue) );
                        }
                    } else {
                        int a = (imagary[i] >> 24) & 0xff;
                        // Partly transparent pixels at level 2 or below get the same applyAlpha
                        // treatment as in the dump branch; opaque pixels, and all pixels at level
                        // 3, keep their raw bytes.
                        if( this.level <= 2 && a > 0 && a < 255 ) {
                            double alpha = 1d - colorModel.getAlpha( pixelValue ) / 255d;
                            output.writeByteAsHexString( PdfColorState.applyAlpha( pixelValue >> 16, alpha ) );
                            output.writeByteAsHexString( PdfColorState.applyAlpha( pixelValue >> 8, alpha ) );
                            output.writeByteAsHexString( PdfColorState.applyAlpha( pixelValue, alpha ) );
                        } else {
                            output.writeByteAsHexString( (byte)(pixelValue >> 16) );
                            output.writeByteAsHexString( (byte)(pixelValue >> 8) );
                            output.writeByteAsHexString( (byte)(pixelValue) );
                        }
                    }
                }
            }
        }

        // write termination string
        output.writeString( "\n" );
    }

    /* end of method writeDirectColorPixels ------------------------------------*/

    /**
    * @param colorModel IndexColorModel
    * @param image Object
    * @param output OutputBuffer
    * @param useTransparency boolean
    */
    private void writeIndexedPixels( IndexColorModel colorModel, Object image, OutputBuffer output, boolean useTransparency ) {
        try {
            byte[] imgary = null;
            int[] iarray = null;
            int sampleValue = 0;
            if( level == 1 && useTransparency == false ) {
                output.writeString( "{currentfile pix readhexstring pop}\n" );
                output.writeString( "false 3 colorimage\n" );
            }
            // get the pixel values (color quantities coded in an int)
            if( (image instanceof int[]) ) {
                iarray = (int[])image;
            } else {
                imgary = (byte[])image;
            }
            int tot = (iarray == null) ? imgary.length : iarray.length;

            if( level != 1 && useTransparency == false ) {
                byte[] rgb = new byte[3 * tot];
                int j = 0;
                for( int i = 0; i < tot; i++ ) {
                    // In the dump branch int values are taken as RGB directly, while byte values
                    // are looked up in the palette after masking to 0..255, so a byte of -2 is
                    // index 254.
                    if( iarray != null ) {
                        // optimization: we already dealt with the ColorModel so we can directly write out the RGB values
                        sampleValue = iarray[i];
                    } else {
                        sampleValue = colorModel.getRGB( 0x000000ff & (int)imgary[i] );
                    }
                    rgb[j++] = (byte)(sampleValue >> 16);
                    rgb[j++] = (byte)(sampleValue >> 8);
                    rgb[j++] = (byte)sampleValue;
                }
                // write the RGB byte array as a hex dump
                output.writeString( PostScriptOps.toHexDump( rgb ) );
            } else {
                // In the per-byte branch int values are also looked up in the palette.
                if( iarray != null ) {
                    for( int i = 0; i < iarray.length; i++ ) {
                        sampleValue = colorModel.getRGB( iarray[i] );

                        output.writeByteAsHexString( (byte)(sampleValue >> 16) );
                        output.writeByteAsHexString( (byte)(sampleValue >> 8) );
                        output.writeByteAsHexString( (byte)(sampleValue) );
                    }
                } else {
                    for( int i = 0; i < imgary.length; i++ ) {
                        sampleValue = colorModel.getRGB( 0x000000ff & (int)imgary[i] );

                        // At level 3 or above, the first palette entry with alpha 0 sets
                        // transparentColor to that entry's RGB; its color is still written.
                        if( this.level >= 3 ) {
                            if( colorModel.getAlpha( 0x000000ff & (int)imgary[i] ) == 0 && !transparencyFound ) {
                                transparencyFound = true;
                                transparentColor = sampleValue;
                            }
                        }
                        output.writeByteAsHexString( (byte)(sampleValue >> 16) );
                        output.writeByteAsHexString( (byte)(sampleValue >> 8) );
                        output.writeByteAsHexString( (byte)(sampleValue) );
                    }
                }
            }
            output.writeString( "\n" );
        } catch( Exception e1 ) {
            // The exception is printed and the closing newline is still written, so the output may
            // hold partial data.
            ReportHelper.printStackTrace( e1 );
        }

        // write termination string
        output.writeString( "\n" );
    }

    /**
    * @param type int
    * @param colorModel ComponentColorModel
    * @param image Object
    * @param incomingSTEP int
    * @param output OutputBuffer
    * @param useTransparency boolean
    */
    private void writeComponentPixels( int type, ComponentColorModel colorModel, Object image, int incomingSTEP, OutputBuffer output, boolean useTransparency ) {
        // These formats have no alpha sample, so their first byte is never taken as alpha in the
        // transparency check.
        boolean isAlphaColor = true;

        switch( type ) {
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_USHORT_565_RGB:
            case BufferedImage.TYPE_USHORT_555_RGB:
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_USHORT_GRAY:
                isAlphaColor = false;
                break;
        }
        Object rgbData = null;
        byte[] imgary = null;

        byte sampleValue = 0;
        if( level == 1 && useTransparency == false ) {
            output.writeString( "{currentfile pix readhexstring pop}\n" );
            output.writeString( "false 3 colorimage\n" );
        }

        // Only byte data is written; int data produces just the closing newline.
        if( image instanceof byte[] ) {
            imgary = (byte[])image;

            int tot = imgary.length;

            if( level != 1 && useTransparency == false ) {

                // incomingSTEP is the number of bytes per pixel; with 4, each group is read as A,
                // B, G, R and written as R, G, B, so bytes 80 10 20 30 give 30 20 10. The loop
                // stops three bytes before the end, so a trailing partial group is skipped.
                byte[] rgb = new byte[tot / incomingSTEP * 3];
                int j = 0;
                for( int i = 0; i < tot - 3; i += incomingSTEP ) {
                    rgb[j++] = imgary[i + 3];
                    rgb[j++] = imgary[i + 2];
                    rgb[j++] = imgary[i + 1];
                }
                // write the RGB byte array as a hex dump
                output.writeString( PostScriptOps.toHexDump( rgb ) );
            } else {
                // get the pixel values (4 bytes) and write them as hex to the file
                // order: ABGR - BGR

                if( incomingSTEP == 4 ) {
                    for( int i = 0; i < tot - 3; i += incomingSTEP ) {
                        sampleValue = imgary[i];  // alpha value

                        // A zero alpha byte counts as transparent only for alpha formats at level
                        // 3. The first one sets transparentColor to 0x00RRGGBB built from its R, G
                        // and B bytes; each byte is masked so that sign extension cannot spill
                        // into other channels.
                        if( isAlphaColor && sampleValue == 0 && this.level == 3 && !transparencyFound ) {
                            transparencyFound = true;
                            transparentColor = ((int)(imgary[i + 3]) << 16) & 0x00ff0000 |
                                    ((int)(imgary[i + 2]) << 8) & 0x0000ff00 |
                                    ((int)(imgary[i + 1])) & 0x000000ff;
                        }
                        output.writeByteAsHexString( imgary[i + 3] );
                        output.writeByteAsHexString( imgary[i + 2] );
                        output.writeByteAsHexString( imgary[i + 1] );
                    }
                } else {
                    // Three-byte data is stored BGR and written as RGB.
                    for( int i = 0; i < tot; i += incomingSTEP ) {
                        output.writeByteAsHexString( imgary[i + 2] );
                        output.writeByteAsHexString( imgary[i + 1] );
                        output.writeByteAsHexString( imgary[i + 0] );
                    }
                }
            }

        }

        // write termination string
        output.writeString( "\n" );
    }

    /**
    * @param image Object
    * @param output OutputBuffer
    * @param useTransparency boolean
    * @return always null
    */
    private OutputBuffer writeRgbPixels( Object image, OutputBuffer output, boolean useTransparency ) {

        byte sampleValue = 0;
        if( level == 1 && useTransparency == false ) {
            output.writeString( "{currentfile pix readhexstring pop}\n" );
            output.writeString( "false 3 colorimage\n" );
        }
        // Input is already packed as R, G, B bytes; both branches write them in the same order,
        // either as one hex dump or byte by byte. The length must be a multiple of three.
        if( image instanceof byte[] ) {
            byte[] rgbData = (byte[])image;
            int tot = rgbData.length;
            if( level != 1 && useTransparency == false ) {
                byte[] rgb = new byte[tot];
                int j = 0;
                for( int i = 0; i < tot; i += 3 ) {
                    // fill the passed byte array with the RGB values for the current pixel
                    rgb[j++] = rgbData[i];
                    rgb[j++] = rgbData[i + 1];
                    rgb[j++] = rgbData[i + 2];

                }
                // write the RGB byte array as a hex dump
                output.writeString( PostScriptOps.toHexDump( rgb ) );
            } else {
                for( int i = 0; i < tot; i += 3 ) {
                    output.writeByteAsHexString( rgbData[i + 0] );
                    output.writeByteAsHexString( rgbData[i + 1] );
                    output.writeByteAsHexString( rgbData[i + 2] );
                }
            }
        }

        // write termination string
        output.writeString( "\n" );

        return null;
    }

    /**
    * Returns the image name at the start of the buffer, or null if the buffer does not start with it.
    *
    * @param buffer byte[]
    * @return String
    */
    static String parseImageName( byte[] buffer ) {

        String imagename = null;

        // Needs more than the prefix plus five bytes; a shorter buffer, or one whose first bytes
        // differ from the prefix, gives null.
        if( buffer != null && buffer.length > imagePrefixBytes.length + 5 ) {

            for( int i = 0; i < imagePrefixBytes.length; i++ ) {
                if( buffer[i] != imagePrefixBytes[i] ) {
                    return imagename;
                }
            }

            StringBuilder imageNameSb = new StringBuilder( IMAGE_PREFIX );

            // Digits after the prefix are appended until the first non-digit byte, so a buffer
            // starting with "image_12 exch" gives "image_12". If no digit follows, the result is
            // the bare prefix "image_".
            for( int i = imagePrefixBytes.length; i < buffer.length; ++i ) {
                if( buffer[i] < '0' || buffer[i] > '9' ) {
                    break;
                }
                imageNameSb.append( (char)buffer[i] );
            }
            imagename = imageNameSb.toString();
        }

        return imagename;
    }

    /**
    * @return OutputBuffer
    */
    protected OutputBuffer getImageStream() {
        // Null until defineImageResource has run once.
        return imageStream;
    }

    /**
    * @param img Image
    * @param cm  ColorModel
    * @param data Object
    * @param name String
    * @param output OutputBuffer
    * @param useTransparency boolean
    */
    private void writeNamedImage( Image img, ColorModel cm, Object data, String name, OutputBuffer output, boolean useTransparency ) {
        // The hex data written next is read from the file by an ASCIIHexDecode filter wrapped in a
        // ReusableStreamDecode filter, so the resulting stream can be read again each time the
        // image is drawn; the > written after the data ends the hex data.
        output.writeString( "currentfile /ASCIIHexDecode filter /ReusableStreamDecode filter\n" );
        Object rgbData = data;
        ColorModel colorModel = cm;
        // For BufferedImages other than the 555, 565 and 16-bit gray types, the model and data
        // come from the image's own raster and override the arguments. Other images need both
        // arguments, or only the filter header is written.
        if( img instanceof BufferedImage ) {
            if( (((BufferedImage)img).getType() != BufferedImage.TYPE_USHORT_555_RGB) && (((BufferedImage)img).getType() != BufferedImage.TYPE_USHORT_565_RGB) && (((BufferedImage)img).getType() != BufferedImage.TYPE_USHORT_GRAY) ) {
                colorModel = ((BufferedImage)img).getColorModel();
                DataBuffer daBuffer = ((BufferedImage)img).getRaster().getDataBuffer();
                if( daBuffer instanceof DataBufferInt ) {
                    rgbData = ((DataBufferInt)daBuffer).getData();
                } else {
                    rgbData = ((DataBufferByte)daBuffer).getData();
                }
            }
        } else if( rgbData == null || colorModel == null ) {
            return;
        }
        if( colorModel instanceof IndexColorModel ) {
            writeIndexedPixels( (IndexColorModel)colorModel, rgbData, output, useTransparency );
        } else if( colorModel instanceof DirectColorModel ) {
            writeDirectColorPixels( (DirectColorModel)colorModel, rgbData, output, useTransparency );
        } else {
            // The component path casts img to BufferedImage and assumes four bytes per pixel.
            writeComponentPixels( ((BufferedImage)img).getType(), (ComponentColorModel)colorModel, rgbData, 4, output, useTransparency );
        }
        output.writeString( " >\n" );
        // exch places the name below the stream, so def binds the decoded stream to that name,
        // e.g. /datastream.
        output.writeString( "" + " /" + name + " exch def" + "\n" );
    }

    /**
    * @param img Image
    * @param cm ColorModel
    * @param data Object
    * @return the changed image, the changed pixel data or null
    */
    private Object convertTransparentImage( Image img, ColorModel cm, Object data ) {
        Object rgbData = data;
        ColorModel colorModel = cm;

        // Example: a transparent color 0x00FFFFFF becomes 0xFFFFFFFF, the opaque form searched for
        // in the pixels.
        int newTransparent = transparentColor | 0xff000000; // add full alpha to transparent color

        if( img instanceof BufferedImage ) {
            BufferedImage buffImg = (BufferedImage)img;
            colorModel = buffImg.getColorModel();
            DataBuffer daBuffer = buffImg.getRaster().getDataBuffer();
            // getData returns the array backing the raster, so the replacement works in place;
            // setRGB then writes the same values back through the color model.
            if( daBuffer instanceof DataBufferInt ) {
                int[] rgb = ((DataBufferInt)daBuffer).getData();
                rgb = (int[])replaceTransparentIndex( newTransparent, rgb );
                buffImg.setRGB( 0, 0, buffImg.getWidth(), buffImg.getHeight(), rgb, 0, buffImg.getWidth() );
                return buffImg;
            }
        } else if( rgbData instanceof int[] ) {
            return replaceTransparentIndex( newTransparent, rgbData );
        }
        // Byte-backed images, and data that is not an int array, give null, which leaves the
        // caller's image and data unchanged.
        return null;
    }

    /**
    * @param newTransparent int
    * @param data int[]
    * @return Object
    */
    private Object replaceTransparentIndex( int newTransparent, Object data ) {
        int[] rgb = (int[])data;
        int newIndex = 0;
        // The replacement runs only if some pixel equals the opaque form of the transparent color;
        // otherwise the array and transparentColor are left as they are.
        for( int i = 0; i < rgb.length; i++ ) { // search transparent color
            if( rgb[i] != newTransparent ) {
                continue;
            }
            // pick a new index, skipping indexes met in the pixels
            newIndex++;
            // The candidate starts at 1 and grows by one for each pixel found equal to it during a
            // single pass over the array.
            for( int j = 0; j < rgb.length; j++ ) {
                if( rgb[j] == newIndex ) {
                    newIndex++;
                }
            }
            // replace transparent color with alternate index
            for( int j = 0; j < rgb.length; j++ ) {
                if( rgb[j] != transparentColor ) {
                    continue;
                }
                rgb[j] = newIndex;
            }
            transparentColor = newIndex; // replace saved value with new index
            // Only the first match triggers the replacement.
            break;
        }
        return rgb;
    }

    /**
    * @param transparentColor int
    */
    void setTransparentColor( int transparentColor ) {
        // Overrides the value that convertTransparentImage and writeImageMask read; the probe in
        // writeImage can overwrite it again when it finds a transparent pixel.
        this.transparentColor = transparentColor;
    }

    /** Writes an image procedure with a mask color and returns its name. */
    private String writeImageMask( double width, double heigth, int col, String stream, OutputBuffer out ) {
        // Only the low 24 bits of col are used, as red, green and blue bytes, each printed
        // unsigned in 0..255; col 1 gives MaskColor [0 0 1].
        byte red = (byte)(col >> 16);
        byte green = (byte)(col >> 8);
        byte blue = (byte)col;

        out.writeString( "/imageData {\n" );

        out.writeString( "q\n" );

        out.writeString( " /DeviceRGB setcolorspace\n" );
        // ImageType 4 is the PostScript masked image type: samples whose color equals MaskColor
        // are not painted. Width and height are doubles, so they print with a fraction, e.g. 40.0.
        out.writeString( "  << /ImageType 4\n" );
        out.writeString( "     /MaskColor [" + (red & 0xff) + " " + (green & 0xff) + " " + (blue & 0xff) + "]" + "\n" );
        out.writeString( "     /Width " + width + "\n" );
        out.writeString( "     /Height " + heigth + "\n" );
        out.writeString( "     /BitsPerComponent 8\n" );
        out.writeString( "     /Decode [0 1 0 1 0 1]\n" );
        out.writeString( "     /ImageMatrix [ " + width + " 0 0 " + heigth + " 0 0 ]" + "\n" );
        // DataSource is the name that writeNamedImage bound, normally the reusable stream
        // datastream.
        out.writeString( "     /DataSource " + stream + "\n" );
        out.writeString( "  >> image\n" );
        out.writeString( "Q } def\n" );

        // Always returns this fixed procedure name, which writeImage then writes to call the
        // procedure.
        return "imageData";
    }

}
