/*
 * Abstract node of the layout tree. Subclasses provide the four edges, relative to the parent's
 * top left corner, and can make them movable by overriding the setters, which do nothing by
 * default. The solvers only move elements flagged resizable, and even then only subclasses with
 * real setters change. Preferred sizes default to the distances between the edges and feed the row
 * computation in LayoutTree.
 */
package com.inet.report.export.grid.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a {@link LayoutTree}: a layout element with its edges. The edges are relative to the
 * top left corner of the parent.
 */
public abstract class Element2
{

    private final Element2 parent;

    /**
     * The parent link is fixed by the constructor, while children are added separately. Callers
     * must add an element to the same parent it was constructed with, because the solvers read
     * siblings through the parent's list.
     */
    private final List<Element2> children = new ArrayList<>();

    private boolean resizable;

    private final boolean content;

    /**
     * @param parent the parent or null for a root
     * @param resizable true if the solvers may move the edges
     * @param content true if the element holds content that takes its own cells (text, tables)
     */
    protected Element2( Element2 parent, boolean resizable, boolean content )
    {
        this.parent = parent;
        this.resizable = resizable;
        this.content = content;
    }

    /**
     * @return the parent or null
     */
    public Element2 getParent()
    {
        return parent;
    }

    /**
     * @param child the child to add
     */
    public void addChild( Element2 child )
    {
        children.add( child );
    }

    /**
     * @return the children in the order they were added
     */
    public List<Element2> getChildren()
    {
        // Returns the live list, not a copy, so changes made through it alter the tree.
        return children;
    }

    /**
     * @return true if the solvers may move the edges
     */
    public boolean isResizable()
    {
        return resizable;
    }

    /**
     * @param resizable true if the solvers may move the edges
     */
    public void setResizable( boolean resizable )
    {
        this.resizable = resizable;
    }

    /**
     * @return the left edge
     */
    public abstract int getLeft();

    /**
     * @return the top edge
     */
    public abstract int getTop();

    /**
     * @return the right edge
     */
    public abstract int getRight();

    /**
     * @return the bottom edge
     */
    public abstract int getBottom();

    /**
     * Moves the left edge; elements with fixed edges ignore it.
     * @param left the new left edge
     */
    public void setLeft( int left )
    {
    }

    /**
     * Moves the top edge; elements with fixed edges ignore it.
     * @param top the new top edge
     */
    public void setTop( int top )
    {
    }

    /**
     * Moves the right edge; elements with fixed edges ignore it.
     * @param right the new right edge
     */
    public void setRight( int right )
    {
    }

    /**
     * Moves the bottom edge; elements with fixed edges ignore it.
     * @param bottom the new bottom edge
     */
    public void setBottom( int bottom )
    {
    }

    /**
     * @return the width the element needs in the grid
     */
    public int getPreferredWidth()
    {
        // Subclasses may override this and the height variant to reserve more or less space than
        // their edges span. LayoutTree uses the preferred height for row boundaries.
        return getRight() - getLeft();
    }

    /**
     * @return the height the element needs in the grid
     */
    public int getPreferredHeight()
    {
        return getBottom() - getTop();
    }

    @Override
    public String toString()
    {
        // Used by LayoutTree.print; shows the edges and only the flags that are set.
        return getClass().getSimpleName() + "[" + getLeft() + "," + getTop() + "-" + getRight() + "," + getBottom()
                        + ( resizable ? ",resizable" : "" ) + ( content ? ",content" : "" ) + "]";
    }
}
