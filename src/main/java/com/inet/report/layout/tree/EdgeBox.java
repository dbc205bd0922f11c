/*
 * Adapts a Box2 to the layout tree's edge model, reading each edge from the box's x, y, width and
 * height. Setting left or top shifts the origin and adjusts the size so the right or bottom edge
 * stays put, while setting right or bottom only recomputes width or height from the current
 * origin.
 */
package com.inet.report.layout.tree;

import com.inet.report.html.render2.Box2;
import com.inet.report.export.grid.layout.Element2;

/**
 * An {@link Element2} that represents a Box.
 */
public class EdgeBox extends Element2
{

    private final Box2 box;

    /**
     * @param parent {@link Element2}
     * @param box {@link Box2}
     */
    public EdgeBox( Element2 parent, Box2 box )
    {
        super( parent, true, false );
        this.box = box;
    }

    @Override
    public int getLeft()
    {
        return box.getX();
    }

    @Override
    public void setLeft( int left )
    {
        int offset = box.getX() - left;
        box.setX( left );
        box.setWidth( box.getWidth() + offset );
    }

    @Override
    public int getTop()
    {
        return box.getY();
    }

    @Override
    public void setTop( int top )
    {
        int offset = box.getY() - top;
        box.setY( top );
        box.setHeight( box.getHeight() + offset );
    }

    @Override
    public int getRight()
    {
        return box.getX() + box.getWidth();
    }

    @Override
    public void setRight( int right )
    {
        // For example x 10 and right 70 give width 60.
        box.setWidth( right - box.getX() );
    }

    @Override
    public int getBottom()
    {
        return box.getY() + box.getHeight();
    }

    @Override
    public void setBottom( int bottom )
    {
        box.setHeight( bottom - box.getY() );
    }

}
