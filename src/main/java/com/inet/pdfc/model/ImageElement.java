package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.cache.PersistenceKey;
import com.inet.pdfc.generator.model.forms.ShapeIO;
import com.inet.pdfc.model.i18n.Messages;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.annotation.Nonnull;

/**
 * This class describes one image in PDF/C with its exact position from the beginning of the page.
 */
@InternalApi
public class ImageElement extends DrawableElementXY implements Visitable {

    private double width;

    private double height;

    private Dimension dataSize;

    private boolean type3Glyph;

    private Object cacheKey;

    private AffineTransform renderTransform;

    /**
     * Transient because a Shape need not be serializable; writeObject and readObject carry it
     * through ShapeIO instead.
     */
    private transient Shape renderClip;

    /**
     * Cached on the first getBounds call and serialized with the element. Later changes to
     * position or render clip do not update it.
     */
    private Rectangle2D.Double bounds;

    /** Used from PDF */
    private boolean yInverted = false;

    private ImageMetaData imageMetaData = new ImageMetaData();

    /**
     * Create a new instance
     * @param image the pixel image
     * @param cacheKey object literal for the requested image. This is needed to resolve the annotations.
     * @param transform the transform of the image
     * @param clip the clip that will be applied before painting the image
     * @param pageIndex the page the element is located on. In case of a multipage the page of the frame contents of the
     *            inline frame's page
     * @param isType3Glyph flag if the image was a type3 glyph
     * @param id ElementID; in case a Type3 glyph is an image then use the character index for this id
     */
    public ImageElement( Image image, Object cacheKey, AffineTransform transform, Shape clip, int pageIndex, boolean isType3Glyph, ElementID id ) {
        super( pageIndex, id );
        // Copied so later changes to the caller's transform do not move this image.
        this.renderTransform = new AffineTransform( transform );
        this.renderClip = clip;
        this.type3Glyph = isType3Glyph;
        this.cacheKey = cacheKey;
        // Image.getWidth and getHeight return -1 while the size is not yet known, and that value
        // is stored as is.
        this.dataSize = new Dimension( image.getWidth( null ), image.getHeight( null ) );
        // Only the corners (0,0) and (1,1) of the unit square are mapped. Under rotation the box
        // is spanned by those two images, not by all four corners.
        double[] pt = { 0, 0, 1, 1 };
        renderTransform.transform( pt, 0, pt, 0, 2 );

        // Example: scale 100x50 with translate (10,20) gives pt = {10, 20, 110, 70}, so x=10,
        // y=70, width=100, height=-50. The normalization below turns this into y=20, height=50.
        Rectangle2D.Double bounds = new Rectangle2D.Double( pt[0], pt[3], pt[2] - pt[0], pt[1] - pt[3] );
        double x = bounds.getX();
        double y = bounds.getY();
        double width = bounds.getWidth();
        double height = bounds.getHeight();
        // a mirroring matrix gives negative extents; normalize them to positive values
        if( width < 0 ) {
            x += width;
            width = -width;
        }
        if( height < 0 ) {
            y += height;
            height = -height;
        }
        setX( x );
        setY( y );

        this.width = width;
        this.height = height;
    }

    /**
     * True, if the y coordination was inverted. pdf is a bit magic in it
     * @return {@link #yInverted}
     */
    public boolean isyInverted() {
        return this.yInverted;
    }

    /**
     * Set the yInverted flag.
     * @param yInverted true if the y coordinate was inverted
     */
    public void setyInverted( boolean yInverted ) {
        this.yInverted = yInverted;
    }

    /**
     * Get the render clip for this image element.
     * @return clip
     */
    public Shape getRenderClip() {
        return renderClip;
    }

    public void setRenderClip( Shape clip ) {
        renderClip = clip;
    }
    
    /**
     * Set MetaData for a Image
     * @param imageMetaData the ImageMetaData for this image
     */
    public void setImageMetaData( @Nonnull ImageMetaData imageMetaData ) {
        this.imageMetaData = imageMetaData;
    }

    /**
     * Get the ImageMetaData for this Image
     * @return ImageMetaData
     */
    @Nonnull
    public ImageMetaData getImageMetaData() {
        return imageMetaData;
    }

    /**
     * Get the render transform for this image element
     * @return {@link AffineTransform}
     */
    public AffineTransform getRenderTransform() {
        return renderTransform;
    }

    /**
     * The (final) width of this image in the pdf
     * @return double value
     */
    public double getWidth() {
        return width;
    }

    /**
     * @return the height
     */
    public double getHeight() {
        return height;
    }

    /**
     * Size of the original image data
     * @return Dimension of the image while decryption
     */
    public Dimension getDataSize() {
        return dataSize;
    }

    /**
     * Get the cache key for the original element. This can be used to correlate annotations and other image elements.
     * @return the key in the render cache, null if the image is not cached
     */
    public PersistenceKey getCacheKey() {
        return cacheKey instanceof PersistenceKey ? (PersistenceKey)cacheKey : null;
    }

    /**
     * @return real bounds. Can't be modified
     */
    @Override
    public Rectangle2D getBounds() {
        if( bounds != null ) {
            return bounds;
        }
        bounds = new Rectangle2D.Double( getX(), getY(), width, height );
        if( renderClip != null ) {
            // The clip's integer bounds, rounded outward, are used. The intersection is written
            // into the cached rectangle.
            Rectangle cbounds = renderClip.getBounds();
            if( !cbounds.contains( bounds ) ) {
                Rectangle2D.intersect( cbounds, bounds, bounds );
            }
        }
        return bounds;
    }

    @Override
    public int getCompareHash() {
        // All images share the same compare hash.
        return 2;
    }

    @Override
    public ElementType getType() {
        return ElementType.Image;
    }

    /**
     * Is this "image" a type3 glyph
     * @return true if this image is a type3 glyph
     */
    public boolean isType3Glyph() {
        return type3Glyph;
    }

    @Override
    public double getRotation() {
        AffineTransform trans = renderTransform;
        // A rotation with uniform scale has shearX == -shearY and equal absolute scales, and its
        // angle is atan2(shearY, scaleX). Example: a 90 degree rotation has scaleX 0 and shearY 1,
        // giving pi/2.
        if( trans.getShearX() == -trans.getShearY() && Math.abs( trans.getScaleX() ) == Math.abs( trans.getScaleY() ) ) {
            if( trans.getShearX() == 0 && trans.getScaleX() > 0 ) {
                return 0;
            }
            return Math.atan2( trans.getShearY(), trans.getScaleX() );
        }

        // A four-element array receives only the linear part (m00, m10, m01, m11). The rebuilt
        // transform therefore has no translation, and (1,0) maps to the direction of the image's x
        // axis.
        double[] data = new double[4];
        trans.getMatrix( data );
        trans = new AffineTransform( data );
        Point2D.Double pt = new Point2D.Double( 1, 0 );
        trans.transform( pt, pt );
        return Math.atan2( pt.getY(), pt.getX() );
    }

    @Override
    public String getLabel() {
        Rectangle2D bounds2 = getBounds();
        String w = Long.toString( Math.round( bounds2.getWidth() ) );
        String h = Long.toString( Math.round( bounds2.getHeight() ) );
        // The message key is "ElementType.Image", with the width and height of the clipped bounds
        // rounded to whole units.
        return Messages.getMsg( "ElementType." + getType(), w, h );
    }

    /* (non-Javadoc)
     * @see com.inet.pdfc.model.Visitable#accept(com.inet.pdfc.model.Visitor)
     */
    @Override
    public void accept( Visitor visitor ) {
        visitor.visit( this );
    }

    @Override
    public String toString() {
        return "Image " + (int)getWidth() + "x" + (int)getHeight() + " at " + (int)getX() + ":" + (int)getY();
    }
    
    private void writeObject( ObjectOutputStream out ) throws IOException {
        // What is written here must be read back in the same order in readObject.
        out.defaultWriteObject();
        ShapeIO.writeShape( renderClip, out );
    }
    
    private void readObject( ObjectInputStream in ) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        renderClip = ShapeIO.readShape( in );
    }
}
