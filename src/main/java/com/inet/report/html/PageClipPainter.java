/*
 * Decides per view whether to paint in a clipped print pass, skipping blocks shown on earlier
 * slices and recording where the first cut block starts.
 */
package com.inet.report.html;

import com.inet.html.ViewPainter;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * {@link ViewPainter} implementation that paints until it hits the end of the clip and then stops and marks this
 * position with {@link BreakTrackingFactory#recordBreak(int)}.
 */

public class PageClipPainter implements ViewPainter
{
    private boolean fullyPainted;

    private final BreakTrackingFactory factory;

    PageClipPainter( BreakTrackingFactory factory )
    {
        this.factory = factory;
    }

    public boolean paint( Graphics g, Shape a )
    {
        // Once painted completely, a painter skips all later passes; clone gives a fresh one.
        if( fullyPainted )
        {
            return false;
        }
        Rectangle bounds = a.getBounds();
        if( bounds.width == 0 || bounds.height == 0 )
        {
            return false;
        }
        Rectangle clip = g.getClipBounds();
        if( clip == null )
        {
            fullyPainted = true;
            return true;
        }

        // Block ends above the clip, so an earlier slice already showed it.
        if( bounds.getMaxY() < clip.getMinY() )
        {
            return false;
        }
        // Cut by the clip bottom but starting inside it: defer the whole block to the next slice.
        if( bounds.getMaxY() > clip.getMaxY() && bounds.y > clip.y )
        {
            factory.recordBreak( (int)bounds.getMinY() );
            return false;
        }
        // A block taller than the clip stays unmarked and is painted again, clipped, on later
        // slices.
        fullyPainted = bounds.height < clip.height ? true : false;
        return true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return new PageClipPainter( factory );
    }
}
