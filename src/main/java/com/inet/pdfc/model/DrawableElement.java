/*
 * Base of page elements. It stores the page index and the element id, while subclasses supply the
 * position and a content hash for matching. By overriding, subclasses can also supply rotation,
 * paints and clip, which default to none.
 */
package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.awt.Paint;
import java.awt.Shape;

/**
 * Base class of all elements that are drawn on a page, e.g. text, shapes and images.
 */
@InternalApi
public abstract class DrawableElement implements PagedElement {

    /**
     * Mutable so that an element can be given another page index, as the element lists in
     * MultiEnumerationProgress do when pages are renumbered.
     */
    private int pageIndex;

    /**
     * Set only in the constructor and never changed afterwards.
     */
    private ElementID elementID;

    /**
     * Create a new element.
     * @param pageIndex the index of the page on which this element is located
     * @param elementID the id of the element
     */
    protected DrawableElement( int pageIndex, ElementID elementID ) {
        this.pageIndex = pageIndex;
        this.elementID = elementID;
    }

    @Override
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Set the index of the page on which this element is located.
     * @param pageIndex the 0-based page index
     */
    public void setPageIndex( int pageIndex ) {
        this.pageIndex = pageIndex;
    }

    /**
     * The id of this element within its document.
     * @return the id
     */
    public ElementID getElementID() {
        return elementID;
    }

    /**
     * The x coordinate of this element.
     * @return x
     */
    public abstract double getX();

    /**
     * The y coordinate of this element.
     * @return y
     */
    public abstract double getY();

    /**
     * Move this element to the x coordinate.
     * @param x the new x
     */
    public abstract void setX( double x );

    /**
     * Move this element to the y coordinate.
     * @param y the new y
     */
    public abstract void setY( double y );

    /**
     * A hash of the content of the element, independent of position and style. Equal content gives equal values.
     * @return the hash
     */
    public abstract int getCompareHash();

    /**
     * The rotation of the element in radians.
     * @return the rotation, 0 if not rotated
     */
    public double getRotation() {
        // Defaults: unrotated, no stroke paint, no fill paint and no clip. Subclasses that draw
        // with such attributes override these methods.
        return 0;
    }

    /**
     * The paint used to stroke this element.
     * @return the paint or <code>null</code>
     */
    public Paint getStrokePaint() {
        return null;
    }

    /**
     * The paint used to fill this element.
     * @return the paint or <code>null</code>
     */
    public Paint getFillPaint() {
        return null;
    }

    /**
     * The clip with which the element is drawn.
     * @return the clip or <code>null</code> if the element is not clipped
     */
    public Shape getRenderClip() {
        return null;
    }
}
