/*
 * Keeps x and y in two plain fields that the getters and setters read and write directly.
 */
package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

/**
 * A drawable element that holds its x and y coordinates.
 */
@InternalApi
public abstract class DrawableElementXY extends DrawableElement {

    /**
     * No constructor sets the coordinates, so an element sits at 0,0 until setX and setY are
     * called.
     */
    private double x;

    private double y;

    /**
     * Create a new element without an id.
     * @param pageIndex the index of the page on which this element is located
     */
    protected DrawableElementXY( int pageIndex ) {
        // Elements built this way all share ElementID.DUMMY instead of their own id.
        this( pageIndex, ElementID.DUMMY );
    }

    /**
     * Create a new element.
     * @param pageIndex the index of the page on which this element is located
     * @param elementID the id of the element
     */
    protected DrawableElementXY( int pageIndex, ElementID elementID ) {
        super( pageIndex, elementID );
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public void setX( double x ) {
        this.x = x;
    }

    @Override
    public void setY( double y ) {
        this.y = y;
    }
}
