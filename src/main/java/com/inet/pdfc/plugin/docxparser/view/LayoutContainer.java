/*
 * Holds child layout blocks in insertion order and acts as a single block. collect passes the
 * floating bounds to each child in turn, and the height is the sum of the children's heights. That
 * sum is cached and cleared whenever a child is added.
 */
package com.inet.pdfc.plugin.docxparser.view;

import com.inet.pdfc.plugin.docxparser.document.elements.subelements.PositionedElement;
import com.inet.pdfc.plugin.docxparser.layout.LayoutBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * A generic container of layout items.
 */
public class LayoutContainer implements LayoutBlock {

    /**
     * A value of 0 means not yet computed; addChild resets it to 0 so the next getHeight re-sums.
     */
    private double cachedHeight;

    private List<LayoutBlock> children;

    /**
     * Create a new generic container.
     */
    public LayoutContainer() {
        this.cachedHeight = 0;
        this.children = new ArrayList<LayoutBlock>();
    }

    /**
     * Layout all children in this container.
     * 
     * @param floatingBounds bounds to be used for wrapping
     */
    @Override
    public void collect( List<PositionedElement> floatingBounds ) {
        // Every child receives the same list, so elements a child adds are visible to the children
        // after it.
        for( LayoutBlock el : children ) {
            el.collect( floatingBounds );
        }
    }

    /**
     * Check if this container is empty.
     * 
     * @return whether this container is empty
     */
    public boolean isEmpty() {
        return children.isEmpty();
    }

    /**
     * Return the current height of the container.
     * 
     * @return height as a double
     */
    @Override
    public double getHeight() {
        // If the children's heights sum to 0, the cache cannot be told apart from unset and the
        // sum is recomputed on every call. For example, children of height 10 and 25 give 35 on
        // the first call and the cached 35 afterwards.
        if( cachedHeight == 0 ) {
            for( LayoutBlock el : children ) {
                cachedHeight += el.getHeight();
            }
        }

        return cachedHeight;
    }

    /**
     * Add a new child to the container.
     * 
     * @param child the child to add
     * @param layout the layout used to position the child
     */
    public void addChild( LayoutBlock child, PageLayout layout ) {
        children.add( child );
        // Clearing the cache here keeps getHeight consistent after any addition.
        cachedHeight = 0;
    }
}
