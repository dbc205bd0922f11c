package com.inet.pdfc.generator.model.forms;

import inet.elements.ElementType;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Rectangle2D;

/**
 * Element for cubic curves
 */
public class CubicCurveElement extends PaintedElement
{

    private CubicCurve2D curve;

    /**
     * Filled lazily by getBounds() and kept afterwards. It stays null while the curve is null.
     */
    private Rectangle2D bounds = null;

    /**
     * @param curve curve of the element
     * @param strokePaint stroke paint of the element
     * @param fillPaint Paint of the element
     * @param stroke stroke of the line of the element
     * @param pageIndex page index of the element
     */
    public CubicCurveElement( CubicCurve2D curve, Paint strokePaint, Paint fillPaint, BasicStroke stroke, int pageIndex )
    {
        super( strokePaint, fillPaint, stroke, pageIndex );
        this.curve = curve;
    }

    /**
     * @return bounds of the curve
     */
    @Override
    public Rectangle2D getBounds()
    {
        if( bounds != null )
        {
            return bounds;
        }
        if( curve != null )
        {
            // Shape.getBounds() rounds outward to whole units. setX/setY in ShapeElement move only
            // this cached rectangle; the curve itself is not moved.
            bounds = curve.getBounds();
        }
        return bounds;
    }

    /**
     * @return the curve
     */
    public CubicCurve2D getCurve()
    {
        return curve;
    }

    @Override
    public int getCompareHash()
    {
        // The same value is returned by QuadCurveElement, so both curve kinds share a compare
        // hash.
        return 1;
    }

    @Override
    public ElementType getType()
    {
        return ElementType.Curve;
    }

    @Override
    public Shape getShape()
    {
        return curve;
    }

}
