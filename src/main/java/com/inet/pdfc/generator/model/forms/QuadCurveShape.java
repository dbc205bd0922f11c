package com.inet.pdfc.generator.model.forms;

import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;

/**
 * Contains the geometry of a quadratic line (two end and single control point) and the rendering properties like the stroke and colors
 */
public class QuadCurveShape extends GeomShape {
    private QuadCurve2D curve;
    /**
     * The bounds are computed lazily on the first getBounds call and cached from then on.
     */
    private Rectangle2D bounds;

    /**
     * Creates a new curve with a stroke color, a fill color, a style and an index
     *
     * @param curve       the line geometry
     * @param strokePaint the color to draw the curve itself. Might be null if no outline should be drawn
     * @param fillPaint   the color to draw a filled shape. Might be null if nothing to fill should be drawn.
     * @param stroke      the line style, can be null.
     * @param pageIndex   the page index, starting with zero
     * @param elementId elementId
     */
    public QuadCurveShape( QuadCurve2D curve, Paint strokePaint, Paint fillPaint, BasicStroke stroke, int pageIndex,
                           ElementID elementId ) {
        super( strokePaint, fillPaint, stroke, pageIndex, elementId );
        this.curve = curve;
    }

    /**
     * Returns the bounding rectangle of this shape.
     *
     * @return the bounds of this shape
     */
    @Override
    public Rectangle2D getBounds() {
        if( bounds != null ) {
            return bounds;
        }
        if( curve != null ) {
            // QuadCurve2D bounds enclose the control point, so they can be larger than the drawn
            // curve. A null curve leaves the bounds null.
            bounds = curve.getBounds2D();
        }
        return bounds;
    }

    /**
     * Returns the line geometry
     *
     * @return the line geometry
     */
    public QuadCurve2D getCurve() {
        return curve;
    }

    /**
     * @return 1
     */
    @Override
    public int getCompareHash() {
        // All quadratic curves return the same value, so this hash does not tell curves apart.
        return 1;
    }

    /**
     * @return {@link ElementType#Curve}
     */
    @Override
    public ElementType getType() {
        return ElementType.Curve;
    }

    @Override
    public Shape getShape() {
        return curve;
    }

    @Override
    public double getX1() {
        // These are the curve's end points. The control point is not included.
        return curve.getX1();
    }

    @Override
    public double getY1() {
        return curve.getY1();
    }

    @Override
    public double getX2() {
        return curve.getX2();
    }

    @Override
    public double getY2() {
        return curve.getY2();
    }
}
