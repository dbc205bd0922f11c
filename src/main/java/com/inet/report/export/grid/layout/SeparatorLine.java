/*
 * A layout element whose four edges are stored directly and can be moved, so the solvers can
 * reposition it.
 */
package com.inet.report.export.grid.layout;

/**
 * A line without output that forces a grid position, for example the bottom of a table row.
 */
public class SeparatorLine extends Element2
{

    private int x1, y1, x2, y2;

    /**
     * @param parent the parent
     * @param x1 the start x relative to the parent
     * @param y1 the start y relative to the parent
     * @param x2 the end x relative to the parent
     * @param y2 the end y relative to the parent
     * @param resizable true if the solvers may move the edges
     * @param content true if the line takes its own cells
     */
    public SeparatorLine( Element2 parent, int x1, int y1, int x2, int y2, boolean resizable, boolean content )
    {
        super( parent, resizable, content );
        // Normalized so that left is at most right and top is at most bottom. A line from (100,50)
        // to (20,50) gets left 20, right 100, and top equal to bottom at 50, the flat case that
        // FlagSolver may keep flat.
        this.x1 = Math.min( x1, x2 );
        this.y1 = Math.min( y1, y2 );
        this.x2 = Math.max( x1, x2 );
        this.y2 = Math.max( y1, y2 );
    }

    @Override
    public int getLeft()
    {
        return x1;
    }

    @Override
    public int getTop()
    {
        return y1;
    }

    @Override
    public int getRight()
    {
        return x2;
    }

    @Override
    public int getBottom()
    {
        return y2;
    }

    @Override
    public void setLeft( int left )
    {
        // The setters store values as given without normalizing them again, so keeping the edges
        // in order is up to the calling solver.
        x1 = left;
    }

    @Override
    public void setTop( int top )
    {
        y1 = top;
    }

    @Override
    public void setRight( int right )
    {
        x2 = right;
    }

    @Override
    public void setBottom( int bottom )
    {
        y2 = bottom;
    }
}
