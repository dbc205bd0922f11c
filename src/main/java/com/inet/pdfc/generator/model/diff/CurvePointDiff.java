package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.i18n.Msg;

import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * A difference between two points from a composite curve or closed shape
 */
public class CurvePointDiff extends AttributeDifference<Point2D.Double>
{

    /**
     * The static block below raises the fraction digits to 2, so 12.346 formats as "12.35".
     * Grouping follows the default locale.
     */
    private final static NumberFormat integerFormat = DecimalFormat.getIntegerInstance();

    /**
     * Enumeration of the point positions of a PDF primitive (e.g. Cubic Bezier Curve) when running through it
     */
    public enum PointType
    {
        /** starting point */
        pointStart,
        /** first control point */
        point1,
        /** second control point */
        point2,
        /** ending point */
        pointEnd;
    }

    static
    {
        integerFormat.setMaximumFractionDigits( 2 );
    }

    /**
     * @param oldValue
     * @param newValue
     * @param position
     */
    public CurvePointDiff( Point2D.Double oldValue, Point2D.Double newValue, PointType position )
    {
        // The key suffix is the constant name, e.g. "module.lines.curves.diff.point1".
        super( TYPE.CURVE_POINT, oldValue, newValue, "module.lines.curves.diff." + position );
    }

    @Override
    protected String formatValue( final Point2D.Double point2D )
    {
        // Gives text like "(12.35, 7)". Used both for the stored descriptors and for the message.
        return "(" + integerFormat.format( point2D.getX() ) + ", " + integerFormat.format( point2D.getY() ) + ")";
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getMessage()
    {
        if( getOldValue() == null && getNewValue() == null )
        {
            return super.getMessage();
        }
        // Formats the live points itself, so the message uses the same two-digit form as the
        // descriptors.
        return Msg.getMsg( getMessageKey(), formatValue( getOldValue() ), formatValue( getNewValue() ) );
    }
}
