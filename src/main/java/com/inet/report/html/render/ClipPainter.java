/*
 * Lets a view paint only when its vertical extent fits inside the graphics clip, and remembers the
 * top of a view that starts inside the clip but runs past its bottom. HtmlBodyView reads isPainted
 * and getPendingBreak after painting to find where the next section starts.
 */
package com.inet.report.html.render;

import com.inet.html.ViewPainter;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * The ClipPainter is used to detect and interrupt the painting.
 */
public class ClipPainter implements ViewPainter
{

    /**
     * Integer.MAX_VALUE means no view was cut off.
     */
    private int pendingBreak = Integer.MAX_VALUE;

    private boolean painted;

    public boolean paint( Graphics g, Shape a )
    {
        if( painted )
        {
            return false;
        }
        Rectangle clip = (Rectangle)a;
        // nothing to do for an empty area
        if( clip.width == 0 || clip.height == 0 )
        {
            return false;
        }
        Rectangle clipBounds = g.getClipBounds();
        if( clipBounds != null )
        {
            // Only the vertical fit counts, since the test reuses the clip's own x and width.
            if( !clipBounds.contains( clipBounds.x, clip.y, clipBounds.width, clip.height ) )
            {
                // A view starting at or above the clip top paints but is not marked painted, so a
                // later call paints it again.
                if( clipBounds.y >= clip.y )
                {
                    pendingBreak = Integer.MAX_VALUE;
                    return true;
                }
                pendingBreak = clip.y;
                return false;
            }
        }
        painted = true;
        pendingBreak = Integer.MAX_VALUE;
        return true;
    }

    public int getPendingBreak()
    {
        return pendingBreak;
    }

    public boolean isPainted()
    {
        return painted;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Returns a fresh painter rather than a copy, so no paint state carries over.
        return new ClipPainter();
    }

}
