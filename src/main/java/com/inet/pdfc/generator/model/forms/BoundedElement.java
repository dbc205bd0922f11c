package com.inet.pdfc.generator.model.forms;

import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Base class for DocumentElements that span a certain area of the page
 */
public abstract class BoundedElement extends DrawableElement {

    /**
     * Creates a new element.
     *
     * @param pageIndex the index of the page this element is positioned on
     * @param elementId the elements Id; Not <code>null</code>
     */
    public BoundedElement(int pageIndex, ElementID elementId) {
        super(pageIndex, elementId);
    }

    /**
     * Returns the X-Coordinate of the bounding boxes minimum value.
     *
     * @return the X-Coordinate of the bounds minimum
     */
    @Override
    public double getX() {
        return getBounds().getMinX();
    }

    /**
     * Returns the Y-Coordinate of the bounding boxes minimum value.
     *
     * @return the Y-Coordinate of the bounds minimum
     */
    @Override
    public double getY() {
        return getBounds().getMinY();
    }

    /**
     * Sets the X-Coordinate of the bounding boxes minimum
     *
     * @param minX the new minimum
     */
    @Override
    public void setX(double minX) {
        // The box is moved by changing the rectangle returned by getBounds in place, keeping width
        // and height. The change only persists when getBounds returns a stored rectangle rather
        // than a new one.
        Rectangle2D bounds = getBounds();
        bounds.setRect(minX, bounds.getY(), bounds.getWidth(), bounds.getHeight());
    }

    /**
     * Sets the Y-Coordinate of the bounding boxes minimum
     *
     * @param minY the new minimum
     */
    @Override
    public void setY(double minY) {
        Rectangle2D bounds = getBounds();
        // Like setX, this changes the returned rectangle in place and keeps its width and height.
        bounds.setRect(bounds.getX(), minY, bounds.getWidth(), bounds.getHeight());
    }

    /**
     * Returns the area that is represented by this shape
     */
    public abstract Shape getShape();
}
