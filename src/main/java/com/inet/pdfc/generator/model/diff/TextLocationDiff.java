/*
 * Reports a text shift as an offset: the old value is always the origin and the new value is how
 * far the outline's x and y moved.
 */
package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.InternalApi;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * AnnotatedText has different locations on two pages.
 */
@InternalApi
public class TextLocationDiff extends AttributeDifference<Point2D.Double>
{
    /**
     * @param oldOutline
     * @param newOutline
     */
    public TextLocationDiff( Rectangle2D.Double oldOutline, Rectangle2D.Double newOutline )
    {
        // For outlines at (10, 20) and (15, 18) the stored offset is (5, -2).
        super( TYPE.TEXT_LOC, new Point2D.Double( 0, 0 ), new Point2D.Double( newOutline.getX() - oldOutline.getX(),
                                                                               newOutline.getY() - oldOutline.getY() ),
               "PostDiff.TextLocation" );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof TextLocationDiff ) )
        {
            return false; // different classes => different diff
        }

        TextLocationDiff diff = ( TextLocationDiff )obj;
        // Two diffs are equal when their offsets differ by less than 0.0001 on each axis, so the
        // same shift of different texts matches; instanceof also admits subclasses.
        return Math.abs( getNewValue().x - diff.getNewValue().x ) < 0.0001
               && Math.abs( getNewValue().y - diff.getNewValue().y ) < 0.0001;
    }
}
