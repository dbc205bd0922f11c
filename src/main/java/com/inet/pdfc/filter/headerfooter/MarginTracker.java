package com.inet.pdfc.filter.headerfooter;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

/**
 * MarginTracker tracks the boundaries where document content is found. When multiple pages are
 * found, the margins will grow to include all content areas.
 */
public class MarginTracker
{
    /**
     * NaN marks that no content region was recorded yet; only top is tested for it. All four
     * values are distances from the page edges.
     */
    private double top = Double.NaN;

    private double left = Double.NaN;

    private double bottom = Double.NaN;

    private double right = Double.NaN;

    /**
     * Update all four margins, preserving the largest area.
     *
     * @param pageSize the information needed to compute the bottom and right margin
     * @param bounds the current content boundaries
     */
    public void updateMargins( Dimension pageSize, Rectangle2D bounds )
    {
        double x = bounds.getX();
        double y = bounds.getY();
        // Right and bottom are stored as distances, so pages of different sizes can be combined.
        // Example: a 600x800 page with bounds (50, 60, 500, 650) gives left 50, top 60, right 50,
        // bottom 90.
        double xMax = pageSize.width - bounds.getMaxX();
        double yMax = pageSize.height - bounds.getMaxY();

        if( Double.isNaN( top ) ) {
            // initial setup, simply copy
            top = y;
            left = x;
            bottom = yMax;
            right = xMax;
        } else {
            // keep the smallest margins
            left = Math.min( x, left );
            top = Math.min( y, top );
            right = Math.min( xMax, right );
            bottom = Math.min( yMax, bottom );
        }
    }

    /**
     * Get a good estimate for the body content area. When no otherwise specified, it is expected to
     * span 85% in the horizontal and 50% in the vertical direction.
     *
     * @param imgSize the page size
     * @return the body content region
     */
    public Rectangle2D getRegion( Dimension imgSize )
    {
        if( Double.isNaN( top ) ) {
            // no margins yet: assume an area around the center
            double width = imgSize.width * 0.85;
            double height = imgSize.height * 0.50;
            // Example: 600x800 gives x 45, y 200, width 510 and height 400.
            return new Rectangle2D.Double( ( imgSize.width - width ) / 2, ( imgSize.height - height ) / 2, width,
                                           height );
        }
        return new Rectangle2D.Double( left, top, imgSize.width - left - right, imgSize.height - top - bottom );
    }

    public double getTop()
    {
        return top;
    }

    public double getBottomMargin()
    {
        return bottom;
    }
}
