package com.inet.pdfc.generator.model.forms;

import inet.elements.ElementType;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * This Element is a straight line
 */
public class LineElement extends PaintedElement
{

    private Line2D line;

    private boolean underline = false;

    private final ElementType type;

    /**
     * Largest ratio of the minor to the major extent still counted as horizontal or vertical. A
     * ratio of 0.05 is about 2.9 degrees.
     */
    private static final double slopeThreshold = 0.05;

    /**
     * @param line Line of the element
     * @param strokePaint stroke paint of the element
     * @param fillPaint Paint of the element
     * @param stroke Stroke of the line of the element
     * @param pageIndex page index of the element
     */
    public LineElement( Line2D line, Paint strokePaint, Paint fillPaint, BasicStroke stroke, int pageIndex )
    {
        super( strokePaint, fillPaint, stroke, pageIndex );
        double dx = line.getX2() - line.getX1();
        double dy = line.getY2() - line.getY1();
        // The dx and dy checks avoid dividing by zero. With dx 100, dy 4 gives 0.04, which is
        // horizontal. dy 5 gives 0.05, which is not below the threshold, and 100/5 = 20, so the
        // line is plain Line. A zero-length line is also Line.
        if( dx != 0 && Math.abs( dy / dx ) < slopeThreshold )
        {
            type = ElementType.LineHorizontal;
        }
        else if( dy != 0 && Math.abs( dx / dy ) < slopeThreshold )
        {
            type = ElementType.LineVertical;
        }
        else
        {
            type = ElementType.Line;
        }
        // The type is fixed here. setX and setY only translate the line, so the slope and the type
        // stay valid.
        this.line = line;
    }

    @Override
    public ElementType getType()
    {
        return type;
    }

    /**
     * @return the line
     */
    public Line2D getLine()
    {
        return line;
    }

    @Override
    public Rectangle2D getBounds()
    {
        // A fresh rectangle is built on every call, which is why setX and setY are overridden to
        // move the line itself.
        return line.getBounds2D();
    }

    @Override
    public String toString()
    {
        Rectangle bounds = getBounds().getBounds();
        return "Line at (" + bounds.x + "," + bounds.y + ") with size (" + bounds.width + "," + bounds.height + ")";
    }

    /**
     * @return true if this line represents underline information
     */
    public boolean isUnderline()
    {
        return underline;
    }

    /**
     * @param underline true to denote this line as underline information
     */
    public void setUnderline( boolean underline )
    {
        this.underline = underline;
        // Runs for true and false alike. A line without a stroke paint takes its fill paint as the
        // stroke paint.
        if( getStrokePaint() == null )
        {
            setStrokePaint( getFillPaint() );
        }
    }

    @Override
    public int getCompareHash()
    {
        return 5;
    }

    @Override
    public double getY()
    {
        // The smaller endpoint coordinate, equal to the bounds minimum.
        return line.getY1() < line.getY2() ? line.getY1() : line.getY2();
    }

    @Override
    public double getX()
    {
        return line.getX1() < line.getX2() ? line.getX1() : line.getX2();
    }

    @Override
    public void setX( double x )
    {
        double d = x - getX();
        // Shifts both endpoints by the same delta, which keeps length and slope. With getX() 10
        // and x 15, both X values move by 5.
        line = new Line2D.Double( line.getX1() + d, line.getY1(), line.getX2() + d, line.getY2() );
    }

    @Override
    public void setY( double y )
    {
        double d = y - getY();
        line = new Line2D.Double( line.getX1(), line.getY1() + d, line.getX2(), line.getY2() + d );
    }

    @Override
    public Shape getShape()
    {
        return line;
    }
}
