/*
 * Adapts a Line to the layout tree with edge setters shaped like EdgeBox: left and top keep the
 * far edge fixed, right and bottom resize. A line counts as horizontal when its height is 0, and
 * its preferred size uses the real length along the line but a thickness-based extent across it.
 */
package com.inet.report.layout.tree;

import com.inet.report.graphics.Adornment;
import com.inet.report.html.render2.Line;
import com.inet.report.export.grid.layout.Element2;

/**
 * An {@link Element2} that represents a Line.
 */
public class LineElement extends Element2
{
    /** Minimum extent (width or height) computed from line width in preferred-size helper. */
    public static final int MIN_EXTENT = 30;

    private final Line line;
    private final boolean horizontal;
    private final int lineWidth;

    /**
     * @param parent {@link Element2}
     * @param line {@link Line}
     */
    public LineElement( Element2 parent, Line line )
    {
        super( parent, true, false );
        this.line = line;
        this.horizontal = line.getHeight() == 0;
        Adornment adornment = line.getAdornment();
        // Without an adornment the width is 0, so the cross extent falls back to MIN_EXTENT.
        this.lineWidth = adornment != null ? adornment.getLineWidth() : 0;
    }

    @Override
    public int getLeft()
    {
        return line.getX();
    }

    @Override
    public void setLeft( int left )
    {
        // Keeps the right edge: x 5, width 40 and setLeft(0) give width 45.
        int offset = line.getX() - left;
        line.setX( left );
        line.setWidth( line.getWidth() + offset );
    }

    @Override
    public int getTop()
    {
        return line.getY();
    }

    @Override
    public void setTop( int top )
    {
        int offset = line.getY() - top;
        line.setY( top );
        line.setHeight( line.getHeight() + offset );
    }

    @Override
    public int getRight()
    {
        return line.getX() + line.getWidth();
    }

    @Override
    public void setRight( int right )
    {
        line.setWidth( right - line.getX() );
    }

    @Override
    public int getBottom()
    {
        return line.getY() + line.getHeight();
    }

    @Override
    public void setBottom( int bottom )
    {
        line.setHeight( bottom - line.getY() );
    }

    @Override
    public int getPreferredWidth()
    {
        if( horizontal )
        {
            return line.getWidth();
        }
        else
        {
            // Across the line the extent scales with the adornment's line width but never drops
            // below MIN_EXTENT: width 2 gives 60, width 0 gives 30.
            return Math.max( lineWidth * MIN_EXTENT, MIN_EXTENT );
        }
    }

    @Override
    public int getPreferredHeight()
    {
        if( horizontal )
        {
            return Math.max( lineWidth * MIN_EXTENT, MIN_EXTENT );
        }
        else
        {
            return line.getHeight();
        }
    }
}
