/*
 * Snaps the edges of resizable elements onto parent or sibling edges that are at most
 * SNAP_DISTANCE away, in the directions chosen by bit flags. run visits parents first and siblings
 * in insertion order. It asks nearestEdge for the new position of each edge and applies a pair of
 * edges only if the element keeps its extent. Siblings are read as they currently stand, so an
 * edge moved earlier in the pass can attract later ones, and the result depends on the visiting
 * order.
 */
package com.inet.report.export.grid.layout;

import java.util.List;

/**
 * Moves the edges of resizable elements onto nearby edges of their siblings and parent, so that
 * edges closer than one pixel give one grid line instead of a tiny row or column.
 */
public class FlagSolver
{

    /**
     * Flag: join the top and bottom edges.
     */
    public static final int VERTICAL = 0x1;

    /**
     * Flag: join the left and right edges.
     */
    public static final int HORIZONTAL = 0x100;

    /**
     * The largest distance of edges that are joined, one pixel in twips.
     */
    static final int SNAP_DISTANCE = 15;

    private final LayoutTree tree;

    /**
     * Either flag, or both combined with bitwise or; other bits are ignored.
     */
    private final int flags;

    /**
     * @param tree the tree to change
     * @param flags {@link #VERTICAL} and/or {@link #HORIZONTAL}
     */
    public FlagSolver( LayoutTree tree, int flags )
    {
        this.tree = tree;
        this.flags = flags;
    }

    /**
     * Joins the edges in the directions of the flags.
     */
    public void run()
    {
        for( Element2 element : tree.getElements() )
        {
            // nearestEdge dereferences the parent, so elements without one are skipped.
            if( !element.isResizable() || element.getParent() == null )
            {
                continue;
            }
            if( ( flags & VERTICAL ) != 0 )
            {
                int top = element.getTop();
                int bottom = element.getBottom();
                int newTop = nearestEdge( element, top, true );
                int newBottom = nearestEdge( element, bottom, true );
                // A box must keep a positive size: if edges 100 and 110 both snap to 105, the
                // element is left unchanged. Only an element that was already flat, such as a line
                // with top equal to bottom, may end up flat.
                if( newBottom > newTop || ( newBottom == newTop && bottom == top ) )
                {
                    element.setTop( newTop );
                    element.setBottom( newBottom );
                }
            }
            if( ( flags & HORIZONTAL ) != 0 )
            {
                int left = element.getLeft();
                int right = element.getRight();
                int newLeft = nearestEdge( element, left, false );
                int newRight = nearestEdge( element, right, false );
                if( newRight > newLeft || ( newRight == newLeft && right == left ) )
                {
                    element.setLeft( newLeft );
                    element.setRight( newRight );
                }
            }
        }
    }

    /**
     * Returns the edge of a sibling or of the parent that is nearest to the value within the snap distance.
     */
    private static int nearestEdge( Element2 element, int value, boolean vertical )
    {
        Element2 parent = element.getParent();
        int best = value;
        // One past the snap distance, so with the strict comparisons below a distance of exactly
        // SNAP_DISTANCE still snaps.
        int bestDistance = SNAP_DISTANCE + 1;
        int extent = vertical ? parent.getBottom() - parent.getTop() : parent.getRight() - parent.getLeft();
        if( extent > 0 )
        {
            // Parent edges, in relative coordinates, are checked first, and ties keep the earlier
            // candidate, so a parent edge beats an equally near sibling edge. Example: value 1008,
            // extent 1000 and a sibling edge at 1010 give distances 8 and then 2, so the result is
            // 1010.
            int[] parentEdges = { 0, extent };
            for( int edge : parentEdges )
            {
                int distance = Math.abs( edge - value );
                if( distance < bestDistance )
                {
                    best = edge;
                    bestDistance = distance;
                }
            }
        }
        List<Element2> siblings = parent.getChildren();
        for( Element2 sibling : siblings )
        {
            if( sibling == element )
            {
                continue;
            }
            int start = vertical ? sibling.getTop() : sibling.getLeft();
            int end = vertical ? sibling.getBottom() : sibling.getRight();
            for( int edge : new int[] { start, end } )
            {
                int distance = Math.abs( edge - value );
                if( distance < bestDistance )
                {
                    best = edge;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }
}
