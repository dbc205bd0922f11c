package com.inet.report.image;

import com.inet.report.ReportHelper;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Class for encoding an image into a JPEG stream.
 * This class uses the current JPEG encoder classes.
 */
public class JpegEncoder
{
    private BufferedImage image;

    private OutputStream out;

    private int quality;


    /**
     * Default jpeg quality.
     */
    public static final int DEFAULT_QUALITY = 80;


    private static final String FORMAT_NAME = "jpg";


    /**
     * Creates a JPEG encoder with an image.
     */
    public JpegEncoder( final Image image, final OutputStream out, final int quality )
    {
        this.out = out;
        this.quality = quality;
        // A BufferedImage without alpha is used as given, without a copy or conversion to RGB.
        if( image instanceof BufferedImage && !((BufferedImage)image).getColorModel().hasAlpha() )
        {
            this.image = (BufferedImage)image;
        }
        else
        {
            // loadImage returns null on failure. encode then logs the problem and writes nothing.
            this.image = loadImage( image );
        }
    }


    /**
     * Waits until the image is loaded and draws it into an RGB BufferedImage.
     */
    private BufferedImage loadImage( Image imageFile )
    {
        MediaTracker mediatracker = new MediaTracker( DecoderFactory.getRenderComponent() );
        mediatracker.addImage( imageFile, 0 );
        try
        {
            // An interrupt is ignored. checkID below decides whether the image is usable.
            mediatracker.waitForID( 0 );
        }
        catch( InterruptedException ex )
        {
            // ignored, the load state is checked below
        }
        if( !mediatracker.checkID( 0 ) )
        {
            ReportHelper.error( "Image can not be loaded" );
            imageFile = null;
        }
        else if( mediatracker.isErrorAny() )
        {
            int state = mediatracker.statusID( 0, false );
            ReportHelper.error( "Image loading failed: " + state );
            imageFile = null;
        }
        BufferedImage bufferedImage = null;
        if( imageFile != null )
        {
            // TYPE_INT_RGB drops any alpha channel, which JPEG cannot store.
            bufferedImage = new BufferedImage( imageFile.getWidth( null ), imageFile.getHeight( null ), BufferedImage.TYPE_INT_RGB );
            bufferedImage.createGraphics().drawImage( imageFile, 0, 0, null );
        }
        return bufferedImage;
    }


    /**
     * Encode the image and write jpeg data into the output stream.
     */
    public final void encode()
    {
        if( image == null )
        {
            // image not defined.
            ReportHelper.error( "Jpeg encoder: image is not defined" );
            return;
        }

        // Create a jpg writer
        ImageWriter writer = ImageIO.getImageWritersByFormatName( FORMAT_NAME ).next();
        ImageWriteParam writeParam = writer.getDefaultWriteParam();
        writeParam.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
        // Quality is a percentage: 80 becomes 0.8. Values outside 0 to 100 make ImageWriteParam
        // throw IllegalArgumentException.
        writeParam.setCompressionQuality( quality / 100f );

        // Prepare output stream
        ImageOutputStream outputStream = new MemoryCacheImageOutputStream( out );
        writer.setOutput( outputStream );

        // Write jpeg to output stream
        IIOImage iioImage = new IIOImage( image, null, null );
        try
        {
            writer.write( null, iioImage, writeParam );
            outputStream.flush();
            // Closing the cache stream flushes to out but leaves out open. The caller keeps
            // ownership of it.
            outputStream.close();
        }
        catch( IOException ex )
        {
            ReportHelper.printStackTrace( ex );
        }
    }
}
