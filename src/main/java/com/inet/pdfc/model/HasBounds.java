package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.awt.geom.Rectangle2D;

/**
 * Something that covers an area.
 */
@InternalApi
public interface HasBounds {

    /**
     * The bounding box of this object.
     * @return the bounds or <code>null</code> if unknown
     */
    public Rectangle2D getBounds();
}
