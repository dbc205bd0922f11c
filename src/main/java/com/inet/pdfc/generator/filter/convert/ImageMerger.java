package com.inet.pdfc.generator.filter.convert;

import com.inet.cache.image.SerializableImage;
import com.inet.cache.internal.MemoryObserver;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper to merge DrawableElement of the type image into one image.
 */
public class ImageMerger
{
    
    private List<ImageElement> elements = new ArrayList<>();
    
    private Rectangle2D bounds;
    
    private Area clip;
    
    /**
     * The kind of neighborhood which is checked before merging.
     */
    public enum RectOrientation
    {
        /**
         * The images lie side by side horizontally and share the top and bottom edge.
         */
        hRect,
        
        /**
         * The images lie on top of each other and share the left and right edge.
         */
        vRect,

        /**
         * The images together have to form a single connected area.
         */
        any,
    }
    
    /**
     * Instance of a new ImageMerger with the first element of the type image.
     *
     * @param e an {@link ImageElement}, the first of potentially many, to be
     *          merged.
     */
    public ImageMerger( ImageElement e )
    {
        bounds = e.getBounds();
        // A clip that fully contains the bounds is ignored. A rectangular clip just shrinks the
        // bounds. Any other clip shape is kept as an area.
        if( e.getRenderClip() != null )
        {
            Area ar = new Area( e.getRenderClip() );
            if( !ar.contains( bounds ) )
            {
                if( ar.isRectangular() )
                {
                    bounds = bounds.createIntersection( ar.getBounds2D() );
                }
                else
                {
                    clip = new Area( bounds );
                    clip.intersect( ar );
                }
            }
        }
        elements.add( e );
    }

    /**
     * If an merge iteration have to be done or not.
     * <p>
     * <ul>
     *     <li> rectangle bounds intersects and </li>
     *     <li> for {@link RectOrientation#any} the joined area is singular, </li>
     *     <li> else both images have no clipping and their edges are aligned </li>
     * </ul>
     *
     * @param o The other image element, potentially to be merged.
     * @param orientation {@link RectOrientation} the orientation to specify the behavior of testing
     * @return true - the elements can be merged</br>
     *         false - one of the elements can not be merged</br>
     */
    public boolean canMerge( ImageMerger o, RectOrientation orientation )
    {
        // The 0.1 enlargement lets images with a sub-pixel gap between them still count as
        // touching.
        final Rectangle2D oExpBnds = expand( o.bounds );

        // bounding boxes do not fit
        if( !LocationUtils.intersects(bounds, oExpBnds) )
        {
            return false;
        }

        if( orientation == RectOrientation.any )
        {
            // The other image, enlarged, must join this image's shape into one connected area.
            Area myArea = clip != null ? clip : new Area( bounds );
            Area add = new Area( expand( o.bounds ) );
            add.add( myArea );
            return !add.isEmpty() && add.isSingular();
        }

        // and no clipping at all if rectangular ;-)
        if( clip != null || o.clip != null )
        {
            return false;
        }

        if( orientation == RectOrientation.hRect )
        {
            // horizontally adjacent images must share the top and bottom edge
            return alignedY( o );
        }
        else
        {
            // vertically adjacent images must share the left and right edge
            return alignedX( o );
        }
    }
    
    private boolean alignedX( ImageMerger o )
    {
        double diff = Math.abs( bounds.getX() - o.bounds.getX() );
        // Edges within 0.1 of each other count as aligned.
        if( diff > 0.1 )
            return false;
        diff = Math.abs( bounds.getMaxX() - o.bounds.getMaxX() );
        if( diff > 0.1 )
            return false;
        
        return true;
    }
    
    private boolean alignedY( ImageMerger o )
    {
        double diff = Math.abs( bounds.getY() - o.bounds.getY() );
        if( diff > 0.1 )
        {
            return false;
        }
        diff = Math.abs( bounds.getMaxY() - o.bounds.getMaxY() );
        if( diff > 0.1 )
        {
            return false;
        }

        return true;
    }
    
    /**
     * Expand the bounds. This also cover cases, if the images are not aligned,
     * but has some sub pixels gap between each other. <p> This don't do
     * any harm, because the bounds are only used to reduce the number of
     * elements, which are tested for merge.
     *
     * @param b the bounds of an image, possible merged with the current bounds.
     * @return a copy of the bounds enlarged by 0.1 in every direction
     */
    public Rectangle2D expand( Rectangle2D b )
    {
        return new Rectangle2D.Double( b.getX() - 0.1, b.getY() - 0.1, b.getWidth() + 0.2, b.getHeight() + 0.2 );
    }
    
    /**
     * Merge another image into this image.
     *
     * @param o the other image, which should be appended.
     */
    public void merge( ImageMerger o )
    {
        elements.addAll( o.elements );
        // The bounds object is enlarged in place, so the alignment checks below compare the merged
        // bounds with the other image.
        Rectangle2D.union( bounds, o.bounds, bounds );
        if( clip != null || o.clip != null || (!alignedY( o ) && !alignedX( o )) )
        {
            // the merged shape is not a plain rectangle, track it as an area
            if( clip == null )
            {
                clip = new Area( bounds );
            }
            if( o.clip == null )
            {
                // The other merger's clip is set as a side effect.
                o.clip = new Area( o.bounds );
            }
            clip.add( o.clip );
        }
    }

    /**
     * Render the merged image.
     *
     * @param cache the {@link PdfcRenderCache cache}, previously filled image with rendering instructions.
     * @return An image element replacing all merged elements
     */
    public ImageElement render( PdfcRenderCache cache )
    {
        try
        {
            if( elements.size() == 1 )
            {
                // A single element is returned unchanged, without rendering.
                return elements.get( 0 );
            }
            double scale = 1;
            for( ImageElement e : elements )
            {
                // The scale is the highest pixel density of any part, at least 1 pixel per unit.
                scale = Math.max( scale, e.getDataSize().getWidth() / e.getWidth() );
                scale = Math.max( scale, e.getDataSize().getHeight() / e.getHeight() );
            }

            // Halves until both sides fit within 2500 pixels. Example: bounds 600x400 at scale 8
            // give 4800; scale 4 gives 2400x1600.
            while( (bounds.getWidth() * scale > 2500 || bounds.getHeight() * scale > 2500) )
            {
                scale /= 2;
            }
            // At least one pixel in each direction.
            int width = (int)Math.round( Math.max( bounds.getWidth() * scale, 1 ) );
            int height = (int)Math.round( Math.max( bounds.getHeight() * scale, 1 ) );

            // check memory only for huge images
            if( width * height > 1000000 )
            {
                MemoryObserver.checkMemory();
            }

            BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
            Graphics2D g = (Graphics2D)image.getGraphics();

            g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );

            //paint a white background
            g.setColor( Color.WHITE );
            // A TYPE_INT_ARGB image starts transparent, and areas not covered by any part stay
            // white.
            g.fillRect( 0, 0, image.getWidth(), image.getHeight() );

            // scale the image
            g.scale( scale, scale );

            // move the merged bounds to the origin
            g.translate( -bounds.getX(), -bounds.getY() );

            SerializableImage img;
            Object cacheKey = null;

            if( cache != null )
            {
                for( ImageElement ie : elements )
                {
                    Image buffImg = cache.getImage( ie.getCacheKey() );
                    if( buffImg == null )
                        continue;
                    g.setClip( ie.getRenderClip() );
                    // writing a flipped image so the counter flip is needed
                    AffineTransform at = new AffineTransform( ie.getRenderTransform() );
                    // Maps image pixels onto the unit square flipped in Y. Pixel (0,0) goes to
                    // (0,1), and pixel (width,height) goes to (1,0).
                    AffineTransform olayX = new AffineTransform( 1.f / buffImg.getWidth( null ), 0, 0, -1.f / buffImg.getHeight( null ), 0, 1 );
                    at.concatenate( olayX );

                    if( buffImg.getWidth(null) * buffImg.getHeight(null) > 1000000 )
                    {
                        MemoryObserver.checkMemory();
                    }
                    g.drawImage( buffImg, at, null );
                }
                g.dispose();
                img = new SerializableImage( image, null );
                image.flush();
                cacheKey = cache.putImage( img );
            }
            else
            {
                // Without a cache only a blank placeholder of the bounds' integer size is created,
                // and cacheKey stays null.
                img = new SerializableImage( new BufferedImage( bounds.getBounds().width, bounds.getBounds().height, BufferedImage.TYPE_BYTE_BINARY ),
                                             null );
            }
            AffineTransform renderTransform = new AffineTransform();
            renderTransform.translate( bounds.getX(), bounds.getY() );
            // The result's transform maps the unit square onto the merged bounds.
            renderTransform.scale( bounds.getWidth(), bounds.getHeight() );
            return new ImageElement( img, cacheKey, renderTransform, null, (elements.get( 0 )).getPageIndex(), elements.get( 0 ).isType3Glyph(),
                                     (elements.get( 0 )).getElementID().getDescendant() );
        }
        catch( IllegalStateException exp )
        {
            PDFCCore.LOGGER_COMPARE.error( PdfcException.create( PdfcErrorCode.generalError, exp ) );
            // Callers receive null when rendering fails with an IllegalStateException.
            return null;
        }
    }
    
}
