/*
 * Holds where and how a drawable element sits: the size and top-left corner of its box, a rotation
 * in degrees, per-axis scale factors and mirroring, plus wrap settings set later. getTransform and
 * getShape use the stored numbers as they are. transformFor lets callers pass the same box in
 * other units and still apply this element's rotation, scale and flip. Every transform moves the
 * centre of the unscaled box to the origin, scales, rotates and mirrors about it, then places that
 * centre at its coordinates multiplied by the scale factors. The flip mode must not be null when a
 * transform is built, since createTransform switches on it.
 */
package com.inet.pdfc.plugin.docxparser.view.drawing;

import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.WrapType;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public abstract class AbstractDrawingElement implements Drawable
{

    private double width;

    private double height;

    /**
     * Top-left corner of the unscaled box; getPosition hands out this same object, so changing it
     * moves the element.
     */
    private Point2D.Double position;

    /**
     * Wrap settings and the outline side below stay null until their setters are called; no
     * constructor sets them.
     */
    private WrapType shapeProperties;

    private WrapType.WrapSide outline;

    private FlipMode flip;

    private boolean hidden = false;

    /**
     * degree property
     */
    private double rotation = 0.0;

    /**
     * scale factor
     */
    private double scaleX = 1.0;

    /**
     * scale factor
     */
    private double scaleY = 1.0;

    /**
     * @param bounds the dimension of the outer bounds
     * @param rotation rotation in degree
     * @param scaleX display scale factor
     * @param scaleY display scale factor
     * @param flip the flip mode
     */
    public AbstractDrawingElement( Rectangle2D bounds, double rotation, double scaleX, double scaleY, FlipMode flip )
    {
        super();
        // Only the numbers of the bounds are kept, so later changes to the passed rectangle do not
        // affect the element; bounds must not be null.
        this.width = bounds.getWidth();
        this.height = bounds.getHeight();
        this.position = new Point2D.Double( bounds.getX(), bounds.getY() );
        this.rotation = rotation;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.flip = flip;
    }

    public AbstractDrawingElement( Rectangle2D bounds, double rotation, double scaleX, double scaleY )
    {
        this( bounds, rotation, scaleX, scaleY, FlipMode.NONE );
    }

    @Override
    public WrapType getShapeProperties()
    {
        return shapeProperties;
    }

    /**
     * @param shapeProperties the shapeProperties to set
     */
    public void setShapeProperties( WrapType shapeProperties )
    {
        this.shapeProperties = shapeProperties;
    }

    @Override
    public WrapType.WrapSide getOutline()
    {
        return outline;
    }

    /**
     * @param outline the outline to set
     */
    public void setOutline( WrapType.WrapSide outline )
    {
        this.outline = outline;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden( boolean hidden )
    {
        this.hidden = hidden;
    }

    public AffineTransform getTransform()
    {
        // Uses the stored values unconverted, so the result is in the units of the bounds given to
        // the constructor.
        return transformFor( getPosition().getX(), getPosition().getY(), getWidth(), getHeight() );
    }

    public AffineTransform transformFor( double positionX, double positionY, double width, double height )
    {
        // Only the box changes; rotation, scale and flip always come from this element.
        return createTransform( positionX, positionY, width, height, getRotation() );
    }

    protected AffineTransform createTransform( double positionX, double positionY, double width, double height, double rotDegree )
    {
        double scaleX = getScaleX();
        double scaleY = getScaleY();

        // bounds without scalation
        final Rectangle2D bounds = new Rectangle2D.Double( positionX, positionY, width, height );
        // middle point for all rotations
        final Point2D.Double centerBeforeTransform = new Point2D.Double( bounds.getWidth() * 0.5 + bounds.getX(), bounds.getHeight() * 0.5 + bounds.getY() );

        // The flip matrix is the leftmost factor, and the rotate, scale and translate calls below
        // each append on the right, so a point is first moved by minus the centre, then scaled,
        // then rotated and only then mirrored.
        java.awt.geom.AffineTransform at = new java.awt.geom.AffineTransform();
        switch( flip )
        {
            case HORIZONTAL:
                at = new java.awt.geom.AffineTransform( -1, 0, 0, 1, 0, 0 );
                break;
            case VERTICAL:
                at = new java.awt.geom.AffineTransform( 1, 0, 0, -1, 0, 0 );
                break;
            case BOTH:
                at = new java.awt.geom.AffineTransform( -1, 0, 0, -1, 0, 0 );
                break;
            default:
                break;
        }
        at.rotate( Math.toRadians( rotDegree ) );
        at.scale( scaleX, scaleY );
        at.translate( -centerBeforeTransform.getX(), -centerBeforeTransform.getY() );

        Rectangle2D bounds2 = at.createTransformedShape( bounds ).getBounds2D();

        // middle point for all rotations
        final Point2D.Double centerAfterTransform = new Point2D.Double( bounds2.getWidth() * 0.5 + bounds2.getX(), bounds2.getHeight() * 0.5 + bounds2.getY() );
        // move back to the scaled middle point
        at.preConcatenate( java.awt.geom.AffineTransform.getTranslateInstance( centerBeforeTransform.getX() * scaleX, centerBeforeTransform.getY() * scaleY ) );
        // Example: bounds (10, 20, 4, 2), scale 2 and 2, no rotation or flip; the centre (12, 21)
        // goes to the origin, so corner (10, 20) becomes (-2, -1), scales to (-4, -2), and the
        // final shift by (24, 42) puts it at (20, 40), the same as plain scaling about the origin.
        return at;
    }

    public double getWidth()
    {
        return width;
    }

    public double getHeight()
    {
        return height;
    }

    /**
     * @return the rotation
     */
    public double getRotation()
    {
        return rotation;
    }

    public Point2D getPosition()
    {
        return position;
    }

    public double getScaleX()
    {
        return scaleX;
    }

    public double getScaleY()
    {
        return scaleY;
    }

    /**
     * @return the flip
     */
    public FlipMode getFlip()
    {
        return flip;
    }

    @Override
    public Shape getShape()
    {
        // Transforms the unscaled box at its stored position, giving the scaled, rotated and
        // mirrored area in the constructor's units; the shape is built anew on each call.
        return getTransform().createTransformedShape( new Rectangle2D.Double( getPosition().getX(), getPosition().getY(), getWidth(), getHeight() ) );
    }

    @Override
    public String toString()
    {
        return "AbstractDrawingElement{" + "width=" + width + ", height=" + height + ", position=" + position + ", rotation=" + rotation + ", scaleX=" + scaleX + ", scaleY=" + scaleY
               + '}';
    }
}
