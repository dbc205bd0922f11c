/*
 * Holds the size, offset, child extent, child offset, rotation and flip flags of a DrawingML
 * transform, read from a group transform, from a plain transform, or given directly. It exposes
 * them as positions, sizes, width/height ratios, bounds and a flip mode. Raw lengths are divided
 * by 635 on read, and all-zero offsets or extents are stored as null, so getters fall back to the
 * origin or to a ratio of 1. copy builds an independent instance with new geometry objects, and
 * clone delegates to it.
 */
package com.inet.pdfc.plugin.docxparser.view;

import org.apache.poi.ooxml.util.POIXMLUnits;
import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.apache.poi.util.Dimension2DDouble;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGroupTransform2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPoint2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveSize2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTransform2D;

import com.inet.pdfc.plugin.docxparser.view.drawing.FlipMode;

public class ShapeTransform {

    /**
     * : Object Size / Scaling<br/>
     * SRT Extent element for a drawing’s 2-D transform. ANCHOR Position / Size SRT TopLeft element for a drawing’s 2-D
     * transform.
     */
    private Dimension2DDouble size;
    /**
     * Set only from a group transform's child extent. It stays null otherwise, which makes both
     * ratio getters return 1.
     */
    private Dimension2DDouble childSize;
    /**
     * : Object Position<br/>
     * SRT Offset element for a drawing’s 2-D transform.
     */
    private Point2D position;
    /**
     * For a plain transform this is built from the same offset as position.
     */
    private Point2D childPosition;
    /**
     * Rotation<br/>
     * SRT Rotation element for a drawing’s 2-D transform.
     */
    private double rotation;
    /**
     * SRT : X Position Percent(Relative)
     */
    private double xPosPercent;
    /**
     * SRT : Y Position Percent(Relative)
     */
    private double yPosPercent;
    private double heightPercent;
    private double widthPercent;
    private boolean manualLayout = false;

    /**
     * Read from the XML in the public XML constructors and combined into a single value by
     * getFlipMode.
     */
    private boolean flipH = false, flipV = false;

    /**
     * Leaves childSize and childPosition null, rotation at 0 and both flips off.
     */
    public ShapeTransform( Dimension2DDouble size, Point2D position ) {
        this.size = size;
        this.position = position;
    }

    public ShapeTransform( CTGroupTransform2D xfrm ) {
        // Uses the group's own extent and offset plus its separate child extent and child offset.
        this( xfrm.getExt(), xfrm.getChExt(), xfrm.getOff(), xfrm.getChOff(), xfrm.getRot() );
        flipH = xfrm.getFlipH();
        flipV = xfrm.getFlipV();
    }

    public ShapeTransform( CTTransform2D xfrm ) {
        // Passes null for the child extent and the offset twice, so childPosition mirrors position
        // and no scaling ratio applies.
        this( xfrm.getExt(), null, xfrm.getOff(), xfrm.getOff(), xfrm.getRot() );
        flipH = xfrm.getFlipH();
        flipV = xfrm.getFlipV();
    }

    /**
     * A null argument leaves its field null, and toSize and toPosition may also return null for
     * all-zero input.
     */
    private ShapeTransform( CTPositiveSize2D mainExt, CTPositiveSize2D chExt, CTPoint2D off, CTPoint2D chOff, int rotation ) {

        if( mainExt != null ) {
            size = toSize( mainExt );
        }

        if( chExt != null ) {
            childSize = toSize( chExt );
        }

        if( off != null ) {
            position = toPosition( off );
        }

        if( chOff != null ) {
            childPosition = toPosition( chOff );
        }

        // SRT Rotation (Positive X Axis to Postive Y Axis)
        this.rotation = ( double ) rotation / 60000.0;
    }

    public Point2D getChildPosition() {
        return childPosition;
    }

    /**
     * @return Object Position
     */
    public Point2D getPosition() {
        // A fresh origin point is returned each time, so callers that change it do not alter this
        // transform.
        if( position == null ) {
            return new Point2D.Double( 0.0, 0.0 );
        }
        return position;
    }

    /**
     * For example, a width of 200 with a child width of 100 gives 2.0. A missing or zero value on
     * either side gives 1 instead of dividing by zero. getHeightRatio follows the same rule for
     * heights.
     */
    public double getWidthRatio() {
        if( size == null || childSize == null || size.getWidth() == 0 || childSize.getWidth() == 0 ) {
            return 1;
        }
        return size.getWidth() / childSize.getWidth();
    }

    public double getHeightRatio() {
        if( size == null || childSize == null || size.getHeight() == 0 || childSize.getHeight() == 0 ) {
            return 1;
        }
        return size.getHeight() / childSize.getHeight();
    }

    /**
     * @return Rotation
     */
    public double getRotation() {
        return rotation;
    }

    /**
     * Requires size to be set, otherwise it throws a NullPointerException. Each dimension is
     * truncated toward zero, so 12.9 becomes 12.
     */
    public Dimension getSize() {
        return new Dimension( ( int ) size.getWidth(), ( int ) size.getHeight() );
    }

    private static Point2D toPosition( CTPoint2D value ) {
        // For example, a raw x of 6350 becomes 10.0.
        double x = ( 1.0 * POIXMLUnits.parseLength( value.xgetX() ) ) / 635.0;
        double y = ( 1.0 * POIXMLUnits.parseLength( value.xgetY() ) ) / 635.0;
        // An offset of exactly (0, 0) is stored as null; getPosition still reports it as the
        // origin.
        if( x != 0f || y != 0f ) {
            return new Point2D.Double( x, y );
        }
        return null;
    }

    private static Dimension2DDouble toSize( CTPositiveSize2D value ) {
        double width = value.getCx();
        double height = value.getCy();
        // Yields null only when both cx and cy are non-positive; otherwise both are scaled by the
        // same divisor.
        if( width > 0f || height > 0f ) {
            return new Dimension2DDouble( width / 635.0, height / 635.0 );
        }
        return null;
    }

    public Rectangle2D getBounds() {
        // Uses getPosition so a null offset is placed at the origin, but it needs size to be
        // non-null.
        return new Rectangle2D.Double( getPosition().getX(), getPosition().getY(), size.getWidth(), size.getHeight() );
    }

    /**
     * New Dimension2DDouble and Point2D objects are created, so changes to the copy's geometry
     * never reach the original. Null fields stay null.
     */
    public ShapeTransform copy() {
        Dimension2DDouble newSize = null;
        if( size != null ) {
            newSize = new Dimension2DDouble( size.getWidth(), size.getHeight() );
        }
        Point2D.Double newPosition = null;
        if( position != null ) {
            newPosition = new Point2D.Double( position.getX(), position.getY() );
        }
        ShapeTransform copy = new ShapeTransform( newSize, newPosition );
        copy.rotation = rotation;
        if( childSize != null ) {
            copy.childSize = new Dimension2DDouble( childSize.getWidth(), childSize.getHeight() );
        }
        if( childPosition != null ) {
            copy.childPosition = new Point2D.Double( childPosition.getX(), childPosition.getY() );
        }
        copy.flipV = flipV;
        copy.flipH = flipH;
        return copy;
    }

    /**
     * @return {@link FlipMode} for the rotation
     */
    public FlipMode getFlipMode() {
        // Both flags set give BOTH; a single flag gives its own axis.
        if( flipH && flipV ) {
            return FlipMode.BOTH;
        } else if( flipV ) {
            return FlipMode.VERTICAL;
        } else if( flipH ) {
            return FlipMode.HORIZONTAL;
        } else {
            return FlipMode.NONE;
        }
    }

    @Override
    public String toString() {
        return "ObjectSizeAndPosition{" +
                "objectSize=" + size +
                ", chObjectSize=" + childSize +
                ", objectPosition=" + position +
                ", chPosition=" + childPosition +
                ", rotation=" + rotation +
                ", xPosPercent=" + xPosPercent +
                ", yPosPercent=" + yPosPercent +
                ", heightPercent=" + heightPercent +
                ", widthPercent=" + widthPercent +
                ", manualLayout=" + manualLayout +
                ", flipH=" + flipH +
                ", flipV=" + flipV +
                '}';
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
