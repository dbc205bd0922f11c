package com.inet.report.image;

import com.inet.report.ReportHelper;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * This class is used to decode the most common formats, by imageIO.
 */
public class ImageIODecoder extends EncodedImage
{

    private static final long serialVersionUID = -6310091060037513309L;

    /**
     * These fields are private and only ever 1 in this class, so both getters report an unscaled
     * resolution.
     */
    private double resolutionScaleX = 1;

    private double resolutionScaleY = 1;

    private boolean usedFallback;


    /**
     * Default constructor for serialization
     */
    public ImageIODecoder()
    {
    }


    /**
     * Normal constructor
     *
     * @param bytes bytes to decode
     * @param offset start offset
     * @param length length of byte array
     */
    public ImageIODecoder( byte[] bytes, int offset, int length )
    {
        super( bytes, offset, length );
    }


    /**
     * Importer for images. The standard image loader is used. If that one failed Tookit will be used.
     *
     * @param maxWidth
     * @param maxHeight
     * @return loaded image
     * @throws IOException
     */
    @Override
    public Image decodeImage( int maxWidth, int maxHeight ) throws IOException
    {
        BufferedImage img;
        try
        {
            // Try imageIO first
            img = ImageIO.read( new MemoryCacheImageInputStream( new ByteArrayInputStream( buffer, offset, length ) ) );
        }
        catch( RuntimeException ex )
        {
            // Only runtime exceptions from ImageIO trigger the Toolkit fallback, and an
            // IOException propagates. If the fallback also fails, the original exception is
            // rethrown.
            img = decodeWithToolkit();
            if( img != null )
            {
                ReportHelper.warn( ex );
                usedFallback = true;
            }
            else
            {
                throw ex;
            }
        }

        // ImageIO.read returns null when no reader recognises the data. That case skips the
        // fallback and returns null.
        if( img == null )
        {
            return img;
        }

        // Getting the ColorModel
        ColorModel cm = img.getColorModel();
        if( !( cm instanceof DirectColorModel ) )
        {
            // convert images that do not use a DirectColorModel
            img = toBufferedImage( img );
        }

        return img;
    }


    private BufferedImage decodeWithToolkit()
    {
        Image img = Toolkit.getDefaultToolkit().createImage( buffer, offset, length );
        MediaTracker mediaTracker = new MediaTracker( DecoderFactory.getRenderComponent() );
        mediaTracker.addImage( img, 0 );
        try
        {
            // This blocks until loading ends. An interrupt gives null, which makes decodeImage
            // rethrow the ImageIO exception.
            mediaTracker.waitForAll();
        }
        catch( InterruptedException e )
        {
            return null;
        }
        if( mediaTracker.isErrorAny() )
        {
            return null;
        }
        return toBufferedImage( img );
    }


    /**
     * Get a BufferedImage from image.
     *
     * @param img Image
     * @return BufferedImage
     */
    BufferedImage toBufferedImage( Image img )
    {
        // Create a buffered image with transparency
        BufferedImage bimage = new BufferedImage( img.getWidth( null ), img.getHeight( null ), BufferedImage.TYPE_INT_ARGB );

        // Draw the image on to the buffered image
        Graphics bGr = bimage.createGraphics();
        // The image must already be loaded. An unloaded image reports width -1, which makes the
        // BufferedImage constructor throw.
        bGr.drawImage( img, 0, 0, null );
        bGr.dispose();

        return bimage;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public double getResolutionScaleX()
    {
        return resolutionScaleX;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public double getResolutionScaleY()
    {
        return resolutionScaleY;
    }


    /**
     * True if the default Toolkit decoder was used for decoding instead of ImageIO decoder.
     * 
     * @return true if fallback was used
     */
    public boolean wasFallbackUsed()
    {
        return usedFallback;
    }
}
