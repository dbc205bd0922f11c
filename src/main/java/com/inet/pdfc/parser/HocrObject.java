/*
 * Base of the hOCR elements; it gives each one a mutable bounding box that readers fill in place
 * through getArea.
 */
package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

import java.awt.Rectangle;

/**
 * An element of a hOCR html file with its bounding box in pixels of the recognized image.
 */
@InternalApi
public class HocrObject {

    private Rectangle area = new Rectangle();

    /**
     * @return the bounding box, never null
     */
    public Rectangle getArea() {
        return area;
    }
}
