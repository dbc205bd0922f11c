/*
 * Exposes a Frame2's bounds to the layout tree as edges taken straight from its x, y, width and
 * height; unlike BandElement no band offset is subtracted, and no edge setter is overridden here.
 */
package com.inet.report.layout.tree;

import com.inet.report.html.render2.Frame2;
import com.inet.report.export.grid.layout.Element2;

/**
 * An {@link Element2} that represents a Frame.
 */
public class FrameElement extends Element2
{

    private final Frame2 frame;

    /**
     * @param parent {@link Element2}
     * @param frame {@link Frame2}
     */
    public FrameElement( Element2 parent, Frame2 frame )
    {
        super( parent, false, false );
        this.frame = frame;
    }

    @Override
    public int getLeft()
    {
        return frame.getX();
    }

    @Override
    public int getTop()
    {
        return frame.getY();
    }

    @Override
    public int getRight()
    {
        return frame.getX() + frame.getWidth();
    }

    @Override
    public int getBottom()
    {
        return frame.getY() + frame.getHeight();
    }

}
