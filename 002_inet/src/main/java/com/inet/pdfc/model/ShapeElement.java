package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.i18n.Msg;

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
 * 
 * The class for all shapes
 */
@InternalApi
public class ShapeElement extends DrawableElementXY implements Visitable {
    
    static final long serialVersionUID = -4288921972079575311L;

    public final static byte LINE_STYLE_NONE = 0;
    public final static byte LINE_STYLE_SINGLE = 1;
    public final static byte LINE_STYLE_DASHED = 3;
    public final static byte LINE_STYLE_DOTTED = 4;
    public final static byte LINE_STYLE_DOTTED_SQUARE = 5;
    public final static byte LINE_STYLE_DASHEDPOINT = 6;
    public final static byte LINE_STYLE_LONGDASHED = 7;
    public final static byte LINE_STYLE_LONGDASHEDPOINT = 8;
    public final static byte LINE_STYLE_LONGDASHEDPOINTPOINT = 9;
    private boolean isClip;

    /*
     * xOffset, yOffset is the offset between the x,y of the shape bound and the
     * x,y of this DrawableElement XY
     */
    private double xOffset = Double.NaN;

    private double yOffset = Double.NaN;

    private Shape shape;

    private BasicStroke stroke;

    private Paint strokePaint;

    private Paint fillPaint;

    /**
     * This field is transient and the constructor does not run on deserialization, so afterwards
     * it is 0 until setStroke is called.
     */
    private transient float lineWidth;

    /**
     * Segments are transient and rebuilt on demand by getShapeSegments(); null means not yet
     * built.
     */
    private transient List<Shape> segments;

    /**
     * Creates a new shape element.
     * 
     * @param isClip true, if this shape is set as clip and is only used for this purpose
     * @param pageIndex the page index
     * @param offset offset between painter position and bounds
     * @param shape the shape
     * @param stroke BasicStroke
     * @param strokePaint Paint?
     * @param fillPaint Paint?
     * @param id the element id
     */
    public ShapeElement( boolean isClip, int pageIndex, Point2D offset, Shape shape, BasicStroke stroke,
            Paint strokePaint, Paint fillPaint, ElementID id ) {
        super( pageIndex, id );
        this.isClip = isClip;
        this.shape = shape;
        this.stroke = stroke;
        this.strokePaint = strokePaint;
        this.fillPaint = fillPaint;
        // This goes through the overridden setX and setY, which turn the NaN offsets into 0.
        // Without an offset they stay NaN and count as 0.
        if( offset != null ) {
            setX( offset.getX() );
            setY( offset.getY() );
        }
        this.stroke = stroke;

        if( stroke != null ) {
            lineWidth = this.stroke.getLineWidth();
        }
    }

    /**
     * The shape to draw.
     * 
     * @return the shape
     */
    public Shape getShape() {
        return shape;
    }

    /**
     * Sets the shape to draw.
     * 
     * @param shape the shape to draw
     */
    public void setShape( Shape shape ) {
        // The super setters move the position to the shape bounds without changing the offset. A
        // null shape leaves the position and cached segments as they were.
        this.shape = shape;
        if( shape != null ) {
            Rectangle2D bounds = shape.getBounds2D();
            super.setX( bounds.getX() );
            super.setY( bounds.getY() );
            segments = null;
        }
    }

    /** 
     * The BasicStroke to set while drawing the shape.
     * 
     * @return the basic stroke
     */
    public BasicStroke getStroke() {
        return stroke;
    }

    /** 
     * The BasicStroke to draw this shape in.
     * 
     * @param bs the basic stroke
     */
    public void setStroke( BasicStroke bs ) {
        this.stroke = bs;
        if( this.stroke != null ) {
            lineWidth = this.stroke.getLineWidth();
        }
    }

    /** 
     * The kind of line that is to be detected for this element.
     * 
     * @param bs BasicStroke of the shape
     * @return the line style
     */
    public static int getLineStyleFromStroke( BasicStroke bs ) {
        // Dash lengths are measured in multiples of the line width. With width 1, {1,1} is dotted,
        // {3,1} dotted square, {4,2} dashed, {6,2} long dashed, {4,2,1,2} dash-point, {6,2,1,2}
        // long dash-point, and six entries long dash-point-point. The limits lie between the
        // lengths getBasicStrokeFromStyle produces, so those strokes map back to their own style.
        // A dash array of length 1, 3 or 5 counts as single.
        if( bs == null ) {
            return LINE_STYLE_NONE;
        }
        float[] dashArray = bs.getDashArray();
        if( dashArray != null && dashArray.length > 1 ) {
            if( dashArray.length == 2 ) {
                if( dashArray[0] <= bs.getLineWidth() * 1.2f ) {
                    return LINE_STYLE_DOTTED;
                }
                if( dashArray[0] <= bs.getLineWidth() * 3.501f ) {
                    return LINE_STYLE_DOTTED_SQUARE;
                }
                if( dashArray[0] <= bs.getLineWidth() * 5.501f ) {
                    return LINE_STYLE_DASHED;
                }
                return LINE_STYLE_LONGDASHED;
            }
            if( dashArray.length == 4 ) {
                return dashArray[0] <= bs.getLineWidth() * 5.501f ? LINE_STYLE_DASHEDPOINT : LINE_STYLE_LONGDASHEDPOINT;
            }
            if( dashArray.length >= 6 ) {
                return LINE_STYLE_LONGDASHEDPOINTPOINT;
            }
        }
        return LINE_STYLE_SINGLE;
    }

    /** 
     * The integer value of the Basic stroke of this shape
     * 
     * @param strokeStyle style in integer
     * @return the BasicStroke for the dashing
     */
    public static BasicStroke getBasicStrokeFromStyle( int strokeStyle ) {
        // This overload uses a line width of 1.
        return getBasicStrokeFromStyle( strokeStyle, 1 );
    }

    /** 
     * The integer value of the Basic stroke of this shape
     * 
     * @param strokeStyle style in integer
     * @param width the line width
     * @return the BasicStroke for the dashing
     */
    public static BasicStroke getBasicStrokeFromStyle( int strokeStyle, float width ) {
        // LINE_STYLE_NONE yields null. A value matching no constant, such as 2, yields a default
        // BasicStroke instead.
        switch( strokeStyle ) {
            case LINE_STYLE_NONE:
                return null;
            case LINE_STYLE_SINGLE:
                return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
            case LINE_STYLE_DASHED:
                return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f,
                        new float[]{ 4 * width, 2 * width }, 0.0f );
            case LINE_STYLE_DOTTED:
                return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1.0f,
                        new float[]{ 1 * width, 1 * width }, 0.0f );
            case LINE_STYLE_DOTTED_SQUARE:
                return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f,
                        new float[]{ 3 * width, 1 * width }, 0.0f );
            case LINE_STYLE_DASHEDPOINT:
                return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f,
                        new float[]{ 4 * width, 2 * width, 1 * width, 2 * width }, 0.0f );
            case LINE_STYLE_LONGDASHED:
                return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f,
                        new float[]{ 6 * width, 2 * width }, 0.0f );
            case LINE_STYLE_LONGDASHEDPOINT:
                return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f,
                        new float[]{ 6 * width, 2 * width, 1 * width, 2 * width }, 0.0f );
            case LINE_STYLE_LONGDASHEDPOINTPOINT:
                return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[]{
                        6 * width, 2 * width, 1 * width, 2 * width, 1 * width, 2 * width }, 0.0f );
        }
        return new BasicStroke();
    }

    /**
     * Is this shape only used for clip operations
     */
    public boolean getIsClip() {
        return isClip;
    }

    /**
     * Line width of the drawn shape
     * 
     * @return line width
     */
    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * The kind of line that is to be detected for this element.
     * 
     * @return the line style
     * @see ShapeElement#LINE_STYLE_NONE
     * @see ShapeElement#LINE_STYLE_SINGLE
     * @see ShapeElement#LINE_STYLE_DASHED
     * @see ShapeElement#LINE_STYLE_DOTTED
     * @see ShapeElement#LINE_STYLE_DASHEDPOINT
     */
    public int getLineStyle() {
        return getLineStyleFromStroke( stroke );
    }


    /**
     * Creates the list of shape segments.
     * 
     * @return the number of created segments
     */
    public int createShapeSegments() {
        // Without a shape, the cached segments are left untouched and 0 is returned, even if
        // setSegments stored some.
        if( getShape() == null ) {
            return 0;
        }
        segments = new ArrayList<Shape>();
        float curX = 0;
        float curY = 0;
        float startX = 0;
        float startY = 0;
        // Segments are built at the moved position: the shape is translated by the accumulated
        // offset, with NaN counted as 0.
        double tx = Double.isNaN( xOffset ) ? 0 : xOffset;
        double ty = Double.isNaN( yOffset ) ? 0 : yOffset;
        PathIterator pi = getShape().getPathIterator( AffineTransform.getTranslateInstance( tx, ty ) );
        while( !pi.isDone() ) {
            final float[] coords = new float[6];
            switch( pi.currentSegment( coords ) ) {
                case PathIterator.SEG_MOVETO:
                    curX = coords[0];
                    curY = coords[1];
                    startX = curX;
                    startY = curY;
                    break;
                case PathIterator.SEG_LINETO:
                    segments.add( new Line2D.Float( curX, curY, coords[0], coords[1] ) );
                    curX = coords[0];
                    curY = coords[1];
                    break;
                case PathIterator.SEG_QUADTO:
                    segments.add( new QuadCurve2D.Float( curX, curY, coords[0], coords[1], coords[2], coords[3] ) );
                    curX = coords[2];
                    curY = coords[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                    segments.add( new CubicCurve2D.Float( curX, curY, coords[0], coords[1], coords[2], coords[3],
                            coords[4], coords[5] ) );
                    curX = coords[4];
                    curY = coords[5];
                    break;
                case PathIterator.SEG_CLOSE:
                    // Just don't append a line to the same point
                    if( curX != startX || curY != startY ) {
                        segments.add( new Line2D.Float( curX, curY, startX, startY ) );
                    }
                    // After a close, the current point returns to the subpath start, so a
                    // following LINETO continues from there.
                    curX = startX;
                    curY = startY;
                    break;
                default:
                    break;
            }
            pi.next();
        }
        // Above 500 segments the list is sorted by size, largest first, and cut to the first 500.
        // The original path order is lost in that case.
        if( segments.size() > SEGMENT_LIMIT ) {
            // keep only the largest segments
            Collections.sort( segments, SHAPE_SORTER );
            segments = new ArrayList<Shape>( segments.subList( 0, SEGMENT_LIMIT ) );
        }
        return segments.size();
    }

    public static final int SEGMENT_LIMIT = 500;

    private static final double ALMOST_ZERO = 0.00001;

    private static double getShapeDiameter( Shape a ) {
        final Rectangle2D b1 = a.getBounds2D();
        // This is the squared diagonal of the bounding box; a 3x4 box gives 25. It orders shapes
        // the same as the true diagonal without a square root.
        final double diameter = (b1.getWidth() * b1.getWidth() + b1.getHeight() * b1.getHeight());
        return diameter;
    }

    /**
     * The arguments are swapped so that the sort is descending.
     */
    private static final Comparator<Shape> SHAPE_SORTER = ( first, second ) -> {
        return Double.compare( getShapeDiameter( second ), getShapeDiameter( first ) );

    };

    /**
     * The shape segments.
     * 
     * @return the list of shape segments
     */
    public List<Shape> getShapeSegments() {
        // With no shape, this returns whatever setSegments stored, possibly null.
        if( segments == null && shape != null ) {
            createShapeSegments();
        }
        return segments;
    }

    @Override
    public void setX( double x ) {
        // Moving from x=10 to x=15 adds 5 to the offset so the shape bounds follow. Cached
        // segments are dropped because they include the offset.
        if( !Double.isNaN( xOffset ) ) {
            xOffset += x - getX();
        } else {
            xOffset = 0;
        }
        segments = null;
        super.setX( x );
    }

    @Override
    public void setY( double y ) {
        if( !Double.isNaN( yOffset ) ) {
            yOffset += y - getY();
        } else {
            yOffset = 0;
        }
        segments = null;
        super.setY( y );
    }

    /**
     * Checks, if the shape is empty.
     * 
     * @return true, if no shape is set
     */
    public boolean isEmpty() {
        return shape == null;
    }

    /**
     * Segments set here stand in for a missing shape; getBounds() joins them into a path.
     */
    void setSegments( List<Shape> segments ) {
        this.segments = segments;
    }

    /**
     * The bounds for this element
     */
    @Override
    public Rectangle2D getBounds() {
        if( shape == null ) {
            if( segments == null || segments.size() == 0 ) {
                return null;
            }
            shape = new Polygon();
            // The joined path replaces the shape for good, so isEmpty() then returns false.
            // Appending with connect=true links each segment to the previous one.
            final Path2D.Double path = new Path2D.Double();
            for( final Shape s : segments ) {
                path.append( s, true );
            }
            shape = path;
        }

        // Bounds are shifted by the accumulated offset, the same way createShapeSegments()
        // translates the path.
        final double tx = Double.isNaN( xOffset ) ? 0 : xOffset;
        final double ty = Double.isNaN( yOffset ) ? 0 : yOffset;
        final Rectangle2D b = shape.getBounds2D();
        b.setRect( b.getX() + tx, b.getY() + ty, b.getWidth(), b.getHeight() );
        return b;
    }

    @Override
    public int getCompareHash() {
        return 0x4;
    }

    @Override
    public ElementType getType() {
        return ElementType.Shape;
    }

    /**
     * set the color that is used to draw the outline off the shape
     * 
     * @param paint Paint
     */
    public void setStrokePaint( Paint paint ) {
        this.strokePaint = paint;
    }

    /**
     * set the color that is used to draw the area of the shape
     * 
     * @param paint Paint
     */
    public void setFillPaint( Paint paint ) {
        this.fillPaint = paint;
    }

    /**
     * get the color that is used to draw the outline off the shape
     */
    @Override
    public Paint getStrokePaint() {
        return strokePaint;
    }

    /**
     * get the color that is used to draw the area of the shape
     */
    @Override
    public Paint getFillPaint() {
        return fillPaint;
    }

    @Override
    public String toString() {
        DecimalFormat f = new DecimalFormat( "0.###" );

        Rectangle2D bounds2D = getBounds();
        Rectangle bounds = bounds2D != null ? bounds2D.getBounds() : null;
        String shapeBounds = bounds != null ? "(" + f.format( bounds2D.getMinX() ) + ":"
                + f.format( bounds2D.getMinY() ) + " -> " + f.format( bounds2D.getMaxX() ) + ":"
                + f.format( bounds2D.getMaxY() ) + ")" : "";
        if( isClip ) {
            return getElementID().toString() + ": Clip-Shape " + shapeBounds;
        }
        return getElementID().toString() + ": " + shapeBounds;
    }

    @Override
    public String getLabel() {
        Rectangle2D bounds = getBounds();
        // Without bounds, the message receives the text "null" for width and height.
        String width = bounds != null ? Long.toString( Math.round( bounds.getWidth() ) ) : "null";
        String height = bounds != null ? Long.toString( Math.round( bounds.getHeight() ) ) : "null";
        return Msg.getMsg( "ElementType." + getType(), width, height );
    }

    @Override
    public void accept( Visitor visitor ) {
        visitor.visit( this );
    }
}
