package com.inet.pdfc.generator.model.forms.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Utility class for image scale operations on images matching.
 */
public class ImageScaler
{

    /**
     * Scale the image to the given size using basic scale operations
     * @param img the image
     * @param width width of the new image
     * @param height height of the new image
     * @return new image width size of (width, height)
    */
    public static BufferedImage scaleImage( BufferedImage img, int width, int height )
    {
        // Only opaque images already at the target size are returned unchanged. Images with alpha
        // are always redrawn, so transparent areas become white.
        if( !img.getColorModel().hasAlpha() && width == img.getWidth() && height == img.getHeight() )
        {
            return img;
        }
        BufferedImage result = new BufferedImage( width, height,
            img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB
                            : img.getType() );
        Graphics2D gr = result.createGraphics();
        // The white fill behind the drawn image is what flattens transparency.
        gr.setColor( Color.WHITE );
        gr.fillRect( 0, 0, width, height );
        gr.drawImage( img, 0, 0, width, height, null );
        gr.dispose();
        return result;
    }
}
