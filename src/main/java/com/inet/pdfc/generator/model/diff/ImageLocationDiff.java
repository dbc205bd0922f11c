package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.InternalApi;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Two images have differing location on the page.
 *
 */
@InternalApi
public class ImageLocationDiff extends AttributeDifference<Point2D.Double>
{

    /**
     * @param oldValue
     * @param newValue
     */
    public ImageLocationDiff( Rectangle2D.Double oldValue, Rectangle2D.Double newValue )
    {
        // The old value is always the origin and the new value is the offset. Old at (10, 20) and
        // new at (15, 18) gives (5, -2). Both rectangles must be non-null.
        super( TYPE.IMAGE_LOC, new Point2D.Double( 0, 0 ), new Point2D.Double( newValue.getX() - oldValue.getX(),
                                                                               newValue.getY() - oldValue.getY() ),
               "PostDiff.ImageLocation" );
    }

    @Override
    public boolean equals( Object other )
    {
        // compares only the offsets of the diff instances
        if( !( other instanceof ImageLocationDiff ) )
        {
            return false; // different classes => different diff
        }
        
        ImageLocationDiff diff = ( ImageLocationDiff )other;
        // Equal when the offsets match within 0.0001 per axis, so two images moved by the same
        // amount are equal wherever they sit.
        return Math.abs( getNewValue().x - diff.getNewValue().x ) < 0.0001
               && Math.abs( getNewValue().y - diff.getNewValue().y ) < 0.0001;
    }

}
