/*
 * Base for drawable elements whose geometry is an AWT shape; it reads the position from the left
 * and top edges of getBounds and moves the element by rewriting that bounds rectangle in place.
 */
package com.inet.pdfc.generator.model.forms;

import inet.elements.DrawableElement;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * DrawableElement that has a shape
 */
public abstract class ShapeElement extends DrawableElement
{

    /**
     * @param pageIndex page index of the element
     */
    public ShapeElement( int pageIndex )
    {
        super( pageIndex );
    }

    /**
     * @return shape
     */
    public abstract Shape getShape();

    @Override
    public double getX()
    {
        return getBounds().getMinX();
    }

    @Override
    public double getY()
    {
        return getBounds().getMinY();
    }

    /**
     * The move only sticks if getBounds returns the element's own stored rectangle; a subclass
     * that builds a new rectangle on each call sees no change and must override this, as it must
     * for setY.
     */
    @Override
    public void setX( double x )
    {
        Rectangle2D bounds = getBounds();
        bounds.setRect( x, bounds.getY(), bounds.getWidth(), bounds.getHeight() );
    }

    @Override
    public void setY( double y )
    {
        Rectangle2D bounds = getBounds();
        bounds.setRect( bounds.getX(), y, bounds.getWidth(), bounds.getHeight() );
    }
}
