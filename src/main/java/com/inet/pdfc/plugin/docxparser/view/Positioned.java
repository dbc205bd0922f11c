package com.inet.pdfc.plugin.docxparser.view;

import java.awt.geom.Rectangle2D;

import com.inet.pdfc.plugin.docxparser.document.elements.DocumentElement;
import com.inet.pdfc.plugin.docxparser.layout.LayoutBlock;

/**
 * Generic interface for positioned elements
 */
public interface Positioned extends LayoutBlock {

    /**
     * Get the index of this positioned item.
     * 
     * @return the index as an integer
     */
    public int getIndex();

    /**
     * Get the bounding rectangle in page coordinates.
     * 
     * @return rectangle describing the position and size of the element
     */
    public Rectangle2D getBounds();

    /**
     * Get the corresponding block object.
     * 
     * @return the block, may be the same as this object
     */
    public DocumentElement getBlock();

}
