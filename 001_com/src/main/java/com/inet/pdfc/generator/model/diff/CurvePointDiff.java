/*
 * Reports that one of a curve's four defining points moved. The type chosen at construction
 * decides which message key is used, and both points are rendered as rounded "(x, y)" text for the
 * message.
 */
package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.i18n.Messages;

import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class CurvePointDiff extends AttributeDifference<Point2D.Double>
{

    public enum PointType
    {
        pointStart, point1, point2, pointEnd
    }

    private PointType type;

    private static final NumberFormat formatter = DecimalFormat.getIntegerInstance();
    static
    {
        formatter.setMaximumFractionDigits( 2 );
    }

    /**
     * @param oldValue the oldValue
     * @param newValue the newValue
     * @param type the type of the point
     */
    public CurvePointDiff( Point2D.Double oldValue, Point2D.Double newValue, PointType type )
    {
        super( oldValue, newValue );
        this.type = type;
    }

    @Override
    protected String getMessageKey()
    {
        // The key ends in the enum constant's name, for example point1 gives
        // "module.lines.curves.diff.point1".
        return "module.lines.curves.diff." + type;
    }

    @Override
    public String getMessage()
    {
        return Messages.getMsg( getMessageKey(), formatPoint( getOldValue() ), formatPoint( getNewValue() ) );
    }

    /**
     * Formats both coordinates with the shared formatter, for example (3.14159, 2.0) becomes
     * "(3.14, 2)".
     */
    private String formatPoint( Point2D param )
    {
        StringBuilder result = new StringBuilder( "(" );
        result.append( formatter.format( param.getX() ) );
        result.append( ", " );
        result.append( formatter.format( param.getY() ) );
        result.append( ")" );

        return result.toString();
    }
}
