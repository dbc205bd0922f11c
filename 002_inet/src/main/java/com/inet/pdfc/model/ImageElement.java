/*
 * Models an image drawn on a PDF page, taking its position and size from the rendering transform
 * rather than from the pixel data. The constructor maps the unit square through that transform to
 * set x, y, width and height. getBounds then builds those bounds once and caches them, cut to the
 * render clip when the clip does not fully hold them. The clip is transient, so writeObject and
 * readObject carry it by hand through ShapeSerializer after the default fields.
 */
package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.model.forms.ShapeSerializer;
import com.inet.pdfc.model.i18n.Msg;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A wrapper around a single image
 */
@InternalApi
public class ImageElement extends DrawableElementXY implements Visitable {

    private double width;

    private double height;

    private Dimension dataSize;

    /**
     * true if this image represents a Type 3 glyph. That are images in PDF fonts.
     */
    private boolean isType3Glyph;

    /**
     * The cache key for the raw image.
     */
    private Object cacheKey;

    private AffineTransform renderTransform;

    private transient Shape clip;

    private Rectangle2D.Double bounds;

    private boolean yInverted = false;

    public ImageElement( Image image, Object cacheKey, AffineTransform bt, Shape clip, int pageIndex,
            boolean type3Glyph, ElementID id ) {
        super( pageIndex, id );
        // Copies the given transform, so later changes the caller makes to it do not move this
        // element.
        this.renderTransform = new AffineTransform( bt );
        this.clip = clip;
        this.isType3Glyph = type3Glyph;
        this.cacheKey = cacheKey;
        this.dataSize = new Dimension( image.getWidth(null), image.getHeight(null) );

        // Maps the unit corners (0,0) and (1,1); the array then holds x0, y0, x1, y1, and
        // points[3] is used as the top edge.
        double[] points = new double[]{ 0.0, 0.0, 1.0, 1.0 };
        renderTransform.transform( points, 0, points, 0, 2 );
        Rectangle2D.Double dimension =
                new Rectangle2D.Double( points[0], points[3], points[2] - points[0], points[1] - points[3] );

        double tmpX = dimension.getX();
        double tmpY = dimension.getY();
        double tmpWidth = dimension.getWidth();
        double tmpHeight = dimension.getHeight();
        // A negative extent means the transform mirrors the image. Example: scale(100,50) plus
        // translate(10,10) gives corners (10,10) and (110,60), so y=60 and height=-50, which
        // becomes y=10 and height=50.
        if( tmpWidth < 0 ) {
            tmpX += tmpWidth;
            tmpWidth = -tmpWidth;
        }
        if( tmpHeight < 0 ) {
            tmpY += tmpHeight;
            tmpHeight = -tmpHeight;
        }

        setX( tmpX );
        setY( tmpY );
        this.width = tmpWidth;
        this.height = tmpHeight;

    }

    public boolean isyInverted() {
        return yInverted;
    }

    public void setyInverted( boolean yInverted ) {
        this.yInverted = yInverted;
    }

    public Shape getRenderClip() {
        return clip;
    }

    public AffineTransform getRenderTransform() {
        return renderTransform;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;

    }

    public Dimension getDataSize() {
        return dataSize;
    }

    public Object getCacheKey() {
        return cacheKey;
    }

    @Override
    public Rectangle2D getBounds() {
        // The cached rectangle is never reset in this class, so setWidth or setHeight called after
        // the first call do not change the result.
        if( bounds != null ) {
            return bounds;
        }
        bounds = new Rectangle2D.Double( getX(), getY(), width, height );
        if( clip != null ) {
            // intersect only if the clip bounds do not contain the image bounds
            Rectangle clip = this.clip.getBounds();
            if(!clip.contains( bounds )) {
                // Writes the overlap into the cached rectangle itself; an image at 0,0,100,100
                // under a clip at 50,0,100,100 becomes 50,0,50,100.
                Rectangle2D.intersect( clip, bounds, bounds );
            }
        }
        return bounds;
    }

    @Override
    public int getCompareHash() {
        // A fixed value per element kind; ShapeElement uses 0x4.
        return 0x2;
    }

    @Override
    public ElementType getType() {
        return ElementType.Image;
    }

    public boolean isType3Glyph() {
        return isType3Glyph;
    }

    void setWidth( double width ) {
        this.width = width;
    }

    void setHeight( double height ) {
        this.height = height;
    }

    @Override
    public String getLabel() {
        // Uses the clipped bounds, rounded, so 99.6 by 50.2 is shown as 100 and 50.
        Rectangle2D bounds = getBounds();
        String width = Long.toString( Math.round( bounds.getWidth() ) );
        String height = Long.toString( Math.round( bounds.getHeight() ) );
        return Msg.getMsg( "ElementType." + getType(), width, height );
    }

    @Override
    public void accept( Visitor visitor ) {
        visitor.visit( this );
    }

    @Override
    public String toString() {
        return "Image " + (int)getWidth() + "x" + (int)getHeight() + " at " + (int)getX() + ":" + (int)getY();
    }

    private void writeObject( ObjectOutputStream out ) throws IOException {
        out.defaultWriteObject();
        // Must come after defaultWriteObject, because readObject reads the shape only after
        // defaultReadObject.
        ShapeSerializer.writeShape( clip, out );
    }

    private void readObject( ObjectInputStream in ) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        clip = ShapeSerializer.readShape( in );
    }
}
