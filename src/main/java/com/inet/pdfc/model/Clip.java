/*
 * Package-private pairing of an optional clip rectangle with the elements drawn inside it. The
 * list is stored as given, so later changes to it show through getElements.
 */
package com.inet.pdfc.model;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * The elements of a page that are drawn within one clip area. Internal to {@link ElementList}.
 */
class Clip {

    private Rectangle2D bounds;

    private List<DrawableElement> elements;

    /**
     * Create a new clip.
     * @param bounds the clip area, <code>null</code> for none
     * @param elements the elements drawn in it
     */
    Clip( Rectangle2D bounds, List<DrawableElement> elements ) {
        this.bounds = bounds;
        this.elements = elements;
    }

    /**
     * The elements drawn in this clip.
     * @return the elements
     */
    List<DrawableElement> getElements() {
        return elements;
    }
}
