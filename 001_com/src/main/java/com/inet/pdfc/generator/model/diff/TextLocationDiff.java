package com.inet.pdfc.generator.model.diff;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class TextLocationDiff extends AttributeDifference<Point2D.Double>
{

    private static final double TOLERANCE = 0.0001;

    /**
     * @param oldRect old bounds
     * @param newRect new bounds
     */
    public TextLocationDiff( Rectangle2D.Double oldRect, Rectangle2D.Double newRect )
    {
        // The old value is always the origin and the new value is the offset, e.g. old (10, 20)
        // and new (13, 18) give (3, -2). Both rectangles must be non-null.
        super( new Point2D.Double( 0, 0 ),
               new Point2D.Double( newRect.getX() - oldRect.getX(), newRect.getY() - oldRect.getY() ) );
    }

    /**
     * TextDiffs with different absolute positions are equal when they start at the same relative position.
     * @param obj The object to compare.
     * @return if object is equal or not.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof TextLocationDiff )
        {
            TextLocationDiff td = (TextLocationDiff)obj;
            // Offsets within 0.0001 on each axis count as the same move.
            return Math.abs( getNewValue().x - td.getNewValue().x ) < TOLERANCE
                && Math.abs( getNewValue().y - td.getNewValue().y ) < TOLERANCE;
        }
        return false;
    }

    @Override
    protected String getMessageKey()
    {
        return "PostDiff.TextLocation";
    }
}
