package com.inet.pdfc.generator.model.forms;

import com.inet.pdfc.generator.rendercache.RenderCache;
import com.sun.pdfview.PDFImage;

import inet.elements.ElementType;
import inet.elements.ImagePDF;
import inet.i18n.Msg;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.ref.SoftReference;

/**
 * Image element
 */
public class ImageElement extends ShapeElement
{

    private Rectangle bounds;

    /**
     * A soft reference lets the collector drop the decoded pixels under memory pressure. The
     * render cache copy found through imageId is used to reload them.
     */
    private SoftReference<BufferedImage> cachedImage;

    private RenderCache renderCache;

    /**
     * Null until a first decoding has been stored in the render cache. It stays null if storing
     * failed, so the next call decodes again.
     */
    private Integer imageId = null;

    private ImagePDF pdfImage;

    /**
     * @param bounds rectangle with the bounds of the element
     * @param pageIndex page index of the element
     */
    public ImageElement( Rectangle bounds, int pageIndex )
    {
        super( pageIndex );
        this.bounds = bounds;
    }

    /**
     * @param pdfImage the image
     * @param renderCache renderCache to load imagedata from
     */
    public ImageElement( ImagePDF pdfImage, RenderCache renderCache )
    {
        super( pdfImage.getPageIndex() );
        this.renderCache = renderCache;
        // Position is truncated and size is rounded, so x 10.7 and width 20.5 give 10 and 21.
        this.bounds = new Rectangle( (int)pdfImage.getX(), (int)pdfImage.getY(), (int)Math.round( pdfImage.getWidth() ),
            (int)Math.round( pdfImage.getHeight() ) );
        if( pdfImage.getRenderClip() != null )
        {
            Rectangle clipBounds = pdfImage.getRenderClip().getBounds();
            // The box is shrunk to the clip only when it sticks out. If the two do not overlap,
            // Rectangle.intersection yields zero or negative width or height.
            if( !clipBounds.contains( bounds ) )
            {
                bounds = bounds.intersection( clipBounds );
            }
        }
        this.pdfImage = pdfImage;
    }

    /**
     * @return number of pixel that this image maps to
     */
    public int getPixelCount()
    {
        // Uses the source image's own pixel size, which can differ from the page bounds. For
        // example, 100 by 50 pixels gives 5000. Without a source image, the bounds area is used.
        PDFImage pdfImage = this.pdfImage != null ? this.pdfImage.getPDFImage() : null;
        if( pdfImage != null )
        {
            return pdfImage.getHeight() * pdfImage.getWidth();
        }
        Rectangle box = getBounds();
        return box.width * box.height;
    }

    /**
     * @return a previously cached image, if one was set by {@link #getBufferedImage()} and is still in memory
     */
    public BufferedImage getCachedImage()
    {
        // May be null even after decoding, once the collector has cleared the reference.
        return cachedImage != null ? cachedImage.get() : null;
    }

    @Override
    public Rectangle getBounds()
    {
        return bounds;
    }

    /**
     * @return Image content of this model element
     */
    public BufferedImage getBufferedImage()
    {
        // the bufferedImage might be in the SoftReference
        if( cachedImage != null )
        {
            BufferedImage result = cachedImage.get();
            if( result != null )
            {
                return result;
            }
        }
        // Elements built from bounds only have no image content.
        if( pdfImage == null )
        {
            return null;
        }

        BufferedImage bufferedImage;
        // decode from pdfImage
        boolean firstDecoding;
        // Only the read of imageId is done under the lock. Decoding and storing in the cache run
        // outside it.
        synchronized( this )
        {
            firstDecoding = imageId == null;
        }
        if( firstDecoding )
        {
            // decode the image
            PDFImage pdfImage = this.pdfImage.getPDFImage();
            bufferedImage = pdfImage.getBufferedImage( pdfImage.getDecrypter() );
            // cache it
            try
            {
                imageId = new Integer( renderCache.putImage( bufferedImage ) );
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
        }
        else
        {
            // load the image from the cache
            try
            {
                // If reading from the cache fails, the image is decoded again from the source.
                bufferedImage = (BufferedImage)renderCache.getImage( imageId );
            }
            catch( IOException e )
            {
                e.printStackTrace();
                PDFImage pdfImage = this.pdfImage.getPDFImage();
                bufferedImage = pdfImage.getBufferedImage( pdfImage.getDecrypter() );
            }
        }

        // Every path ends here, so the next call can return the held image without decoding or a
        // cache read.
        cachedImage = new SoftReference<BufferedImage>( bufferedImage );
        return bufferedImage;
    }

    /**
     * @return transform to be used before the image
     */
    public AffineTransform getRenderTransform()
    {
        // Identity transform for elements built from bounds only.
        return pdfImage != null ? pdfImage.getRenderTransform() : new AffineTransform();
    }

    /**
     * @return Shape to clip the image
     */
    public Shape getRenderClip()
    {
        return pdfImage != null ? pdfImage.getRenderClip() : null;
    }

    @Override
    public int getCompareHash()
    {
        return 3;
    }

    @Override
    public String toString()
    {
        Rectangle box = getBounds();
        return "Image (" + box.getX() + "," + box.getY() + "," + box.getWidth() + "," + box.getHeight() + ")";
    }

    @Override
    public ElementType getType()
    {
        return ElementType.Image;
    }

    @Override
    public Shape getShape()
    {
        // Images have no outline shape, so callers must use getBounds().
        return null;
    }

    @Override
    public String getLabel()
    {
        Rectangle2D box = getBounds();
        String width = Long.toString( Math.round( box.getWidth() ) );
        String height = Long.toString( Math.round( box.getHeight() ) );
        // Unlike PaintedElement, the key is built from getType() itself and not its base type.
        return Msg.getMsg( "ElementType." + getType(), width, height );
    }
}
