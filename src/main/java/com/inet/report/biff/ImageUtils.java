package com.inet.report.biff;

import com.inet.report.ReportHelper;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Utilities for saving images
 */
public class ImageUtils
{

    /**
     * This data URL header is written in front of the PNG bytes.
     */
    final static byte[] PNG_PREFIX = ReportHelper.getBytes( "data:image/png;base64," ); //$NON-NLS-1$

    /**
     * MediaTracker needs a component. This panel is never shown and only hosts the tracker.
     */
    public final static transient Component trackerHost = new Panel();

    /**
     * wait until a image is loading
     *
     * @param image wait for
     * @return status of image with MediaTracker constants
     */
    public static int waitForImage( Image image )
    {
        MediaTracker tracker = new MediaTracker( trackerHost );
        try
        {
            tracker.addImage( image, 0 );
            // Waits at most 10 seconds (1000 * 10 ms). The status is returned even if loading has
            // not finished, and statusAll(false) starts no new loading.
            tracker.waitForAll( 1000 * 10 );
            return tracker.statusAll( false );
        }
        catch( Exception e )
        {
            // On an interrupt or other failure, the current status is still returned.
            if( ReportHelper.isWarning() )
            {
                ReportHelper.warn( e );
            }
            return tracker.statusAll( false );
        }
    }

    /**
     * Creates a transparent image used as the source image as a placeholder in case of an exception.
     *
     * @param width of image
     * @param height of image
     * @return the transparent image
     */
    public static Image createTransparentImage( int width, int height )
    {
        final BufferedImage transImg = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        final Graphics2D g = (Graphics2D)transImg.getGraphics();
        // White with alpha 0 gives a fully transparent fill.
        g.setColor( new Color( 1f, 1f, 1f, 0f ) );
        g.fillRect( 0, 0, width, height );
        g.dispose();
        return transImg;
    }

    /**
     * Creates an arrow image.
     *
     * @param width of image
     * @param height of image
     * @param color color of image
     * @param up <code>Direction</code>
     * @param isWhiteBackground whether a text is drawn into the arrow
     * @return the arrow image
     */
    public static BufferedImage createArrowImage( int width, int height, Color color, boolean up, boolean isWhiteBackground )
    {
        BufferedImage transImg = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = transImg.createGraphics();
        GeneralPath path = new GeneralPath();
        // The triangle is inset by 2 pixels. With up, the flat side lies on the top edge and the
        // tip at the bottom centre; otherwise it is reversed.
        if( up )
        {
            path.moveTo( 2, 2 );
            path.lineTo( width - 2, 2 );
            path.lineTo( width / 2.f, height - 2 );
        }
        else
        {
            path.moveTo( 2, height - 2 );
            path.lineTo( width - 2, height - 2 );
            path.lineTo( width / 2.f, 2 );
        }
        path.closePath();
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g.setColor( color );
        g.fill( path );

        if( isWhiteBackground )
        {
            // CLEAR makes the text cut transparent holes into the arrow instead of painting a
            // colour.
            g.setComposite( AlphaComposite.getInstance( AlphaComposite.CLEAR ) );
            final String text = "α＃"; //$NON-NLS-1$

            Font font = new Font( "Sans Serif", Font.BOLD, 12 ); //$NON-NLS-1$

            Rectangle2D bounds = font.getStringBounds( text, g.getFontRenderContext() );
            // adapt font size
            double wRatio = width / ( 2 * bounds.getWidth() ), hRatio = height / ( 2 * bounds.getHeight() );
            float newFontSize = (float)( Math.min( wRatio, hRatio ) * font.getSize2D() );
            font = font.deriveFont( newFontSize );

            bounds = font.getStringBounds( text, g.getFontRenderContext() );

            g.setFont( font );

            // The text is centred horizontally. bounds.getY() is negative, so its absolute value
            // is the ascent, and the baseline sits 1 pixel inside the tip side.
            final int textX = (int)( width - bounds.getWidth() ) / 2;
            final int textUpY = (int)Math.round( Math.abs( bounds.getY() ) );
            final int textDownY = (int)Math.ceil( bounds.getHeight() + bounds.getY() );
            g.drawString( text, textX, up ? 1 + textUpY : height - 1 - textDownY );
        }
        g.dispose();
        return transImg;
    }

    /**
     * Return the PNG byte stream for the given image, prefixed with the data URL header.
     *
     * @param image the image
     * @return the prefixed PNG image data
     * @throws IOException if invalid data was used
     */
    public static byte[] toPngBytes( BufferedImage image ) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write( PNG_PREFIX );
        OutputStream b64 = Base64.getEncoder().wrap( buffer );
        StreamUtils.NonClosingStream out = new StreamUtils.NonClosingStream( b64 );
        ImageIO.write( image, "png", out ); //$NON-NLS-1$
        out.close();
        b64.close();
        return buffer.toByteArray();
    }
}
