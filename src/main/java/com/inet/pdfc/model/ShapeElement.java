package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.graphics.BasicStrokeStyle;
import com.inet.pdfc.model.i18n.Messages;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Document element for vector graphics.
 */
@InternalApi
public class ShapeElement extends DrawableElementXY implements Visitable {

    /**
     * maximal number of segments to allow, larger numbers will simply ignore the smallest shapes.
     */
    public static final int SEGMENT_LIMIT = 500;

    /**
     * NaN offsets mean no position has been applied yet. The first setX or setY only sets the
     * offset to 0, and later calls add the distance moved, so the shape itself shifts.
     */
    private boolean clip;

    private double offsetX = Double.NaN;

    private double offsetY = Double.NaN;

    private Shape shape;

    private BasicStroke stroke;

    private Paint strokePaint;

    private Paint fillPaint;

    private transient float lineWidth;

    private transient List<Shape> shapeSegments;

    /**
     * Orders the largest first: b is measured before a, so a shape with a longer bounds diagonal
     * sorts ahead of a shorter one.
     */
    private static final Comparator<Shape> areaComparator = (a, b) -> {
        return Double.compare(diagonalSquared(b), diagonalSquared(a));
    };

    /**
     * Create a new ShapeElement for drawable elements.
     *
     * @param isClip if the element is a clip region
     * @param pageNo the page number
     * @param offset the position of the element, can be <code>null</code>
     * @param shape the shape of the element
     * @param stroke the stroke
     * @param strokePaint the stroke paint
     * @param fillPaint the fill paint
     * @param elementID the elementID
     */
    public ShapeElement( boolean isClip, int pageNo, Point2D offset, Shape shape, BasicStroke stroke, Paint strokePaint, Paint fillPaint,
                         ElementID elementID ) {
        super( pageNo, elementID );
        this.clip = isClip;
        this.shape = shape;
        this.stroke = stroke;
        this.strokePaint = strokePaint;
        this.fillPaint = fillPaint;

        if( offset != null ) {
            setX( offset.getX() );
            setY( offset.getY() );
        }
        if( stroke != null ) {
            lineWidth = this.stroke.getLineWidth();
        }
    }

    /**
     * Gets the shape. Shape is the outline shape of the drawn element.
     *
     * @return shape, can be <code>null</code>
     */
    public Shape getShape() {
        return shape;
    }

    /**
     * Set a new shape to the element.
     *
     * @param shape the new shape
     */
    public void setShape( Shape shape ) {
        this.shape = shape;

        if( shape != null ) {
            Rectangle2D bounds = shape.getBounds2D();
            // Calls the superclass directly, so offsetX and offsetY stay unchanged and the
            // position becomes the shape's own top left corner. With a null shape, the previous
            // position and cached segments are kept.
            super.setX( bounds.getX() );
            super.setY( bounds.getY() );

            shapeSegments = null; // clear cached segments
        }
    }

    /**
     * Gets the stroke description.
     *
     * @return the stroke, can be <code>null</code>
     */
    public BasicStroke getStroke() {
        return stroke;
    }

    /**
     * Set a new stroke description.
     *
     * @param stroke new stroke
     */
    public void setStroke( BasicStroke stroke ) {
        this.stroke = stroke;
        // A null stroke keeps the previous line width.
        if( stroke != null ) {
            lineWidth = this.stroke.getLineWidth();
        }
    }

    /**
     * Checks whether a shape is a clip or a draw operation.
     *
     * @return true for clip operations
     */
    public boolean getIsClip() {
        return clip;
    }

    /**
     * Get the line width, or 0 if no stroke was set.
     *
     * @return the line width
     */
    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * Get the line style of the stroke.
     *
     * @return the line style
     */
    public int getLineStyle() {
        return BasicStrokeStyle.getLineStyleFromStroke( stroke );
    }

    /**
     * Create the segment shape.
     *
     * @return the segment count
     */
    public int createShapeSegments() {
        // Without a shape the cache is left as it was and 0 is returned.
        if( getShape() == null ) {
            return 0;
        }
        shapeSegments = new ArrayList<>();

        float x = 0, y = 0;
        float px = 0, py = 0;

        double offx = Double.isNaN( offsetX ) ? 0 : offsetX;
        double offy = Double.isNaN( offsetY ) ? 0 : offsetY;
        // The offset is baked into the segment coordinates, which is why every move clears the
        // cache.
        PathIterator iterator = getShape().getPathIterator( AffineTransform.getTranslateInstance( offx, offy ) );

        while( !iterator.isDone() ) {
            float[] coords = new float[6];
            int curve = iterator.currentSegment( coords );
            switch( curve ) {
                case PathIterator.SEG_LINETO:
                    // Zero-length lines are dropped. The current point only advances when a line
                    // is added.
                    if( x != coords[0] || y != coords[1] ) {
                        shapeSegments.add( new Line2D.Float( x, y, coords[0], coords[1] ) );
                        x = coords[0];
                        y = coords[1];
                    }
                    break;
                case PathIterator.SEG_MOVETO:
                    x = coords[0];
                    y = coords[1];
                    px = x;
                    py = y;
                    break;
                case PathIterator.SEG_CLOSE:
                    // A closing line is added only when the current point is away from the subpath
                    // start. Either way, the current point returns to that start for any following
                    // segment.
                    if( x != px || y != py ) {
                        shapeSegments.add( new Line2D.Float( x, y, px, py ) );
                    }
                    x = px;
                    y = py;
                    break;
                case PathIterator.SEG_CUBICTO:
                    shapeSegments.add( new CubicCurve2D.Float( x, y, coords[0], coords[1], coords[2], coords[3], coords[4], coords[5] ) );
                    x = coords[4];
                    y = coords[5];
                    break;
                case PathIterator.SEG_QUADTO:
                    shapeSegments.add( new QuadCurve2D.Float( x, y, coords[0], coords[1], coords[2], coords[3] ) );
                    x = coords[2];
                    y = coords[3];
                    break;
            }
            iterator.next();
        }

        // Above the limit, only the 500 segments with the longest bounds diagonal are kept, e.g.
        // 800 segments lose the 300 smallest. The kept list is then in size order, not path order.
        if( shapeSegments.size() > SEGMENT_LIMIT ) {
            Collections.sort( shapeSegments, areaComparator );
            shapeSegments = new ArrayList<>( shapeSegments.subList( 0, SEGMENT_LIMIT ) );
        }
        return shapeSegments.size();
    }

    /**
     * Get the squared diagonal length of the bounds of the given shape.
     *
     * @param shape the shape that will be measured
     * @return the squared length
     */
    private static double diagonalSquared( Shape shape ) {
        Rectangle2D bounds = shape.getBounds2D();
        // Squared so no root is needed; the ordering is the same. Example: bounds 3 by 4 give 25.
        return bounds.getWidth() * bounds.getWidth() + bounds.getHeight() * bounds.getHeight();
    }

    /**
     * Get the shape split into segments. The number of segments is limited to {@link #SEGMENT_LIMIT}. This result may
     * differ from {@link #getShape} because the latter returns the full outline path. You must not change any segment.
     *
     * @return List of shape primitives
     */
    public List<Shape> getShapeSegments() {
        // Built lazily. Stays null when there is neither a shape nor a previously built list.
        if( shapeSegments == null && shape != null ) {
            createShapeSegments();
        }
        return shapeSegments;
    }

    @Override
    public void setX( double x ) {
        // Example: at x 10 with offset 0, setX(15) makes the offset 5 and moves the shape by 5.
        if( !Double.isNaN( offsetX ) ) {
            offsetX += x - getX();
        } else {
            offsetX = 0;
        }
        shapeSegments = null; // clear cached segments
        super.setX( x );
    }

    @Override
    public void setY( double y ) {
        if( !Double.isNaN( offsetY ) ) {
            offsetY += y - getY();
        } else {
            offsetY = 0;
        }
        shapeSegments = null; // clear cached segments
        super.setY( y );
    }

    /**
     * Check if shape is empty (no content) or not available.
     *
     * @return true if empty
     */
    public boolean isEmpty() {
        return shape == null;
    }

    @Override
    public Rectangle2D getBounds() {
        // Created a shape from the element pieces if needed
        if( shape == null ) {
            // No shape and no segments means there are no bounds, so callers get null.
            if( shapeSegments == null || shapeSegments.size() == 0 ) {
                return null;
            }
            shape = new Polygon();
            // now create one path from all lines and bezier curves
            Path2D.Double path = new Path2D.Double();
            for( Shape segment : shapeSegments ) {
                // connect=true joins each segment onto the end of the previous one, giving one
                // continuous path that is then kept as the shape.
                path.append( segment, true );
            }
            shape = path;
        }

        // The offset is added on top of the shape's own bounds.
        double mx = Double.isNaN( offsetX ) ? 0 : offsetX;
        double my = Double.isNaN( offsetY ) ? 0 : offsetY;
        Rectangle2D bounds = shape.getBounds2D();
        bounds.setRect( bounds.getX() + mx, bounds.getY() + my, bounds.getWidth(), bounds.getHeight() );
        return bounds;
    }

    @Override
    public int getCompareHash() {
        // Every shape returns the same constant, so this value does not tell shapes apart.
        return 4;
    }

    @Override
    public ElementType getType() {
        return ElementType.Shape;
    }

    public void setStrokePaint( Paint paint ) {
        strokePaint = paint;
    }

    public void setFillPaint( Paint paint ) {
        fillPaint = paint;
    }

    @Override
    public Paint getStrokePaint() {
        return strokePaint;
    }

    @Override
    public Paint getFillPaint() {
        return fillPaint;
    }

    @Override
    public String toString() {
        DecimalFormat df = new DecimalFormat( "0.###" );
        Rectangle2D rect = getBounds();
        Rectangle bounds = rect != null ? rect.getBounds() : null;
        String sizeStr = "";
        if( bounds != null ) {
            sizeStr = "(" + df.format( rect.getMinX() ) + ":" + df.format( rect.getMinY() ) + " -> " + df.format( rect.getMaxX() ) + ":"
                    + df.format( rect.getMaxY() ) + ")";
        }
        if( clip ) {
            return getElementID().toString() + ": Clip-Shape " + sizeStr;
        } else {
            return getElementID().toString() + ": " + sizeStr;
        }
    }

    @Override
    public String getLabel() {
        Rectangle2D rect = getBounds();
        // Width and height are rounded to whole units, or passed as the text null when there are
        // no bounds.
        return Messages.getMsg( "ElementType." + getType(), rect != null ? Long.toString( Math.round( rect.getWidth() ) ) : "null",
                                rect != null ? Long.toString( Math.round( rect.getHeight() ) ) : "null" );
    }

    @Override
    public void accept( Visitor visitor ) {
        visitor.visit( this );
    }
}
