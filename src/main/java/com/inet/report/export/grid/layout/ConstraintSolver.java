/*
 * Clips resizable layout elements to their parent's extent in one pass over the tree. The pass
 * visits parents before children, so each child is checked against its parent's already clipped
 * edges.
 */
package com.inet.report.export.grid.layout;

/**
 * Keeps the resizable elements of a {@link LayoutTree} inside the bounds of their parents.
 */
public class ConstraintSolver
{

    private final LayoutTree tree;

    /**
     * @param tree the tree to change
     */
    public ConstraintSolver( LayoutTree tree )
    {
        this.tree = tree;
    }

    /**
     * Clips every resizable element to its parent; a parent without extent, like the root, sets no bound.
     */
    public void run()
    {
        for( Element2 element : tree.getElements() )
        {
            Element2 parent = element.getParent();
            if( !element.isResizable() || parent == null )
            {
                continue;
            }
            // Edges are relative to the parent, so the bound runs from 0 to the width, not from
            // the parent's own left edge to its right edge.
            int width = parent.getRight() - parent.getLeft();
            int height = parent.getBottom() - parent.getTop();
            if( width > 0 )
            {
                if( element.getRight() > width )
                {
                    // The max keeps the right edge from passing the left edge. With a width of
                    // 1000, edges 900 to 1200 become 900 to 1000, while 1100 to 1200 collapse to
                    // 1100 to 1100.
                    element.setRight( Math.max( width, element.getLeft() ) );
                }
                if( element.getLeft() < 0 )
                {
                    element.setLeft( 0 );
                }
            }
            if( height > 0 )
            {
                if( element.getBottom() > height )
                {
                    element.setBottom( Math.max( height, element.getTop() ) );
                }
                if( element.getTop() < 0 )
                {
                    element.setTop( 0 );
                }
            }
        }
    }
}
