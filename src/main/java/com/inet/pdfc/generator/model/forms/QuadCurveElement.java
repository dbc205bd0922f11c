package com.inet.pdfc.generator.model.forms;

import inet.elements.ElementType;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;

/**
 * Element for curves
 */
public class QuadCurveElement extends PaintedElement
{

    private QuadCurve2D curve;

    /**
     * Filled lazily by getBounds() and kept afterwards. It stays null while the curve is null.
     */
    private Rectangle2D bounds;

    /**
     * @param curve curve of the element
     * @param strokePaint stroke paint of the element
     * @param fillPaint Paint of the element
     * @param stroke stroke of the line of the element
     * @param pageIndex page index of the element
     */
    public QuadCurveElement( QuadCurve2D curve, Paint strokePaint, Paint fillPaint, BasicStroke stroke, int pageIndex )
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
            // this cached rectangle, not the curve.
            bounds = curve.getBounds();
        }
        return bounds;
    }

    /**
     * @return the curve
     */
    public QuadCurve2D getCurve()
    {
        return curve;
    }

    @Override
    public int getCompareHash()
    {
        // Same compare hash as CubicCurveElement.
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
