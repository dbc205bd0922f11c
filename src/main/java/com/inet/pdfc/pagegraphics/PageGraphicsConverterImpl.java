/*
 * Rasterizes a page into an RGB image at the given zoom and encodes it as PNG; its priority is 0.
 */
package com.inet.pdfc.pagegraphics;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.rendercache.RenderCacheBufferedGraphicsWithSize;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Converts a page into a PNG image.
 */
@InternalApi
public class PageGraphicsConverterImpl implements PageGraphicsConverter
{
    @Override
    public PageGraphicsData convert( RenderCacheBufferedGraphicsWithSize page, double zoom ) throws IOException
    {
        // Each side is the page size times the zoom, rounded up, and at least 1 pixel so that an
        // empty page still gives a valid image. For example, 595.3 wide at zoom 2 gives 1190.6,
        // which becomes 1191.
        BufferedImage image = new BufferedImage( Math.max( 1, (int)Math.ceil( page.getWidth() * zoom ) ), Math.max( 1, (int)Math.ceil( page.getHeight() * zoom ) ),
                                                 BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        try
        {
            // A new RGB image starts black, so it is filled white first to give the page a paper
            // background.
            g.setColor( Color.WHITE );
            g.fillRect( 0, 0, image.getWidth(), image.getHeight() );
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
            // Scaling before drawing lets the recorded graphics draw in page units while landing
            // on zoomed pixels.
            g.scale( zoom, zoom );
            page.getGraphics().drawTo( g );
        }
        finally
        {
            // Disposing in finally frees the graphics context even if drawing throws.
            g.dispose();
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write( image, "png", png );
        return new PageGraphicsData( png.toByteArray(), "image/png" );
    }

    @Override
    public int getPriority()
    {
        return 0;
    }
}
