/*
 * Adapts a StartTextbox to the layout tree's edge model: each edge getter is derived from the
 * box's x, y, width and height, and each setter moves one edge while the opposite edge stays where
 * it was. LayoutTreeBuilder creates these cells and reads the wrapped box back through getCell
 * when it splits text into fixed-height pieces.
 */
package com.inet.report.layout.tree;

import com.inet.report.html.render2.StartTextbox;
import com.inet.report.export.grid.layout.Element2;

/**
 * An {@link Element2} that represents a Cell.
 */
public class CellElement extends Element2
{

    private final StartTextbox cell;

    /**
     * @param parent {@link Element2}
     * @param cell {@link StartTextbox}
     */
    public CellElement( Element2 parent, StartTextbox cell )
    {
        super( parent, true, true );
        this.cell = cell;
    }

    @Override
    public int getLeft()
    {
        return cell.getX();
    }

    @Override
    public void setLeft( int left )
    {
        // Moving the left edge changes the width by the same amount in the other direction: x 10,
        // width 50 and setLeft(20) give offset -10 and width 40, so the right edge stays at 60.
        int offset = cell.getX() - left;
        cell.setX( left );
        cell.setWidth( cell.getWidth() + offset );
    }

    @Override
    public int getTop()
    {
        return cell.getY();
    }

    @Override
    public void setTop( int top )
    {
        int offset = cell.getY() - top;
        cell.setY( top );
        cell.setHeight( cell.getHeight() + offset );
    }

    @Override
    public int getRight()
    {
        return cell.getX() + cell.getWidth();
    }

    @Override
    public void setRight( int right )
    {
        int offset = ( cell.getX() + cell.getWidth() ) - right;
        cell.setWidth( cell.getWidth() - offset );
    }

    @Override
    public int getBottom()
    {
        return cell.getY() + cell.getHeight();
    }

    @Override
    public void setBottom( int bottom )
    {
        int offset = ( cell.getY() + cell.getHeight() ) - bottom;
        cell.setHeight( cell.getHeight() - offset );
    }

    /**
     * @return {@link StartTextbox}
     */
    public StartTextbox getCell()
    {
        return cell;
    }

}
