/*
 * Holds the root of a layout element tree and turns it into grid row heights. getElements flattens
 * the tree depth-first for the solvers, getPositions derives rows from absolute edges, and print
 * writes the tree as indented lines. The root is excluded from the element list and from the
 * positions, though print shows it.
 */
package com.inet.report.export.grid.layout;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The tree of the layout elements of a band, from which the rows of the grid are computed.
 */
public class LayoutTree
{

    private final Element2 root;

    /**
     * @param root the root element
     */
    public LayoutTree( Element2 root )
    {
        this.root = root;
    }

    /**
     * @return all elements below the root, parents before their children
     */
    public List<Element2> getElements()
    {
        List<Element2> list = new ArrayList<>();
        collect( root, list );
        return list;
    }

    private static void collect( Element2 parent, List<Element2> list )
    {
        for( Element2 child : parent.getChildren() )
        {
            list.add( child );
            collect( child, list );
        }
    }

    /**
     * Returns the heights of the grid rows: every distinct top and preferred bottom of an element, in
     * absolute coordinates, starts a row. The heights add up to the lowest bottom.
     * @return the row heights
     */
    public int[] getPositions()
    {
        TreeSet<Integer> ys = new TreeSet<>();
        addPositions( root, 0, ys );
        int[] heights = new int[ys.size()];
        int count = 0;
        int last = 0;
        for( int y : ys )
        {
            // The set is sorted and distinct, so only positions at or below zero fail this test,
            // and rows start at zero. Example: tops 0 and 50 with height 100 give positions 0, 50,
            // 100 and 150, and heights 50, 50 and 50.
            if( y > last )
            {
                heights[count++] = y - last;
                last = y;
            }
        }
        // Trimmed because skipped positions leave the end of the array unused.
        int[] result = new int[count];
        System.arraycopy( heights, 0, result, 0, count );
        return result;
    }

    private static void addPositions( Element2 parent, int parentTop, TreeSet<Integer> ys )
    {
        for( Element2 child : parent.getChildren() )
        {
            // Tops accumulate down the tree to make the position absolute, while the bottom uses
            // the preferred height rather than the stored bottom edge.
            int top = parentTop + child.getTop();
            ys.add( Integer.valueOf( top ) );
            ys.add( Integer.valueOf( top + child.getPreferredHeight() ) );
            addPositions( child, top, ys );
        }
    }

    /**
     * Prints the tree, one element a line, indented by depth.
     * @param out the stream to print to
     */
    public void print( PrintStream out )
    {
        print( root, 0, out );
    }

    private static void print( Element2 element, int depth, PrintStream out )
    {
        StringBuilder line = new StringBuilder();
        for( int i = 0; i < depth; i++ )
        {
            line.append( "  " );
        }
        out.println( line.append( element ) );
        for( Element2 child : element.getChildren() )
        {
            print( child, depth + 1, out );
        }
    }
}
