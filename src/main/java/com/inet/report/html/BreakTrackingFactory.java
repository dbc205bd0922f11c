package com.inet.report.html;

import com.inet.html.PainterFactory;
import com.inet.html.ViewPainter;

/**
 * {@link PainterFactory} implementation returning {@link PageClipPainter}. This factory tracks the Y position where
 * {@link PageClipPainter} objects stopped painting to determine where the next painting invocation should begin.
 */

class BreakTrackingFactory implements PainterFactory
{
    /**
     * Integer.MAX_VALUE means no break has been recorded since the last reset.
     */
    private int minY = Integer.MAX_VALUE;

    public ViewPainter createInstance()
    {
        return new PageClipPainter( this );
    }

    /**
     * Keeps the smallest y, so the next page starts at the topmost view that was cut.
     */
    public void recordBreak( int y )
    {
        minY = Math.min( y, minY );
    }

    /**
     * Must run before each page, or breaks from earlier pages would remain.
     */
    public void reset()
    {
        minY = Integer.MAX_VALUE;
    }

    /**
     * @return the smallest recorded break position, or Integer.MAX_VALUE if none was recorded
     */
    public int getMinY()
    {
        return minY;
    }
}
