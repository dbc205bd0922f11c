package com.inet.pdfc.generator.model.forms;

import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Rectangle2D;

/**
 * Contains the geometry of a cubic line (two end and two control points) and the rendering properties like the stroke and colors
 */
public class CubicCurveShape extends GeomShape {
    private CubicCurve2D curve;
    /**
     * The bounds are computed once and cached. Later calls return the same rectangle instance.
     */
    private Rectangle2D bounds = null;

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
    public CubicCurveShape( CubicCurve2D curve, Paint strokePaint, Paint fillPaint, BasicStroke stroke, int pageIndex,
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
            // CubicCurve2D bounds enclose both control points, so they can be larger than the
            // drawn curve. A null curve leaves the bounds null.
            bounds = curve.getBounds2D();
        }
        return bounds;
    }

    /**
     * Returns the line geometry
     *
     * @return the line geometry
     */
    public CubicCurve2D getCurve() {
        return curve;
    }

    /**
     * @return 1
     */
    @Override
    public int getCompareHash() {
        // All curves return the same value, so this hash does not tell curves apart.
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
        // X1/Y1 and X2/Y2 are the curve's end points. The control points are not included.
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
