package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.model.forms.GeomShape;
import com.inet.pdfc.generator.model.text.WordElement;

/**
 * The visitor to decouple an algorithm from the structure it applies. As well, we can use this to make sure that each
 * single type gets traversed during this process.
 *
 *
 */
@InternalApi
public interface Visitor {

    /**
     * Visits a text element of the document.
     * 
     * @param tb the text block to be visited
     */
    public void visit( TextElement tb );

    /**
     * Visits a shape of the document. This can be a path, push styles, pop styles or gradient.
     * 
     * @param sc the shape to be visited
     */
    public void visit( ShapeElement sc );

    /**
     * Visits an image of the document.
     * 
     * @param ie the image element to be visited
     */
    public void visit( ImageElement ie );

    /**
     * Visits a word built from the text of the document.
     * 
     * @param word the word to be visited
     */
    public void visit( WordElement word );

    /**
     * Visits a line or curve built from the shapes of the document.
     * 
     * @param shape the shape to be visited
     */
    public void visit( GeomShape shape );
}
