package com.inet.pdfc.plugin.docxparser.view.drawing;

import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.WrapType;
import com.inet.pdfc.plugin.docxparser.view.DrawableLayers;
import com.inet.pdfc.plugin.docxparser.view.RenderContext;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Object that can be displayed on a page
 */
public interface Drawable
{
    /**
     * @return the shapeProperties
     */
    WrapType getShapeProperties();

    /**
     * @return the outline
     */
    WrapType.WrapSide getOutline();

    /**
     * @return true if the element is hidden
     */
    boolean isHidden();

    /**
     * @return the transformation for this object
     */
    AffineTransform getTransform();

    /**
     * @return width in twips
     */
    double getWidth();

    /**
     * @return height in twips
     */
    double getHeight();

    /**
     * @return the shape of the object in relation to the document
     */
    Shape getShape();

    /**
     * Adds this object's output to elements under rowBasedId; a group passes its own combined
     * transform to its children as parentTransform.
     */
    void render( DrawableLayers elements, AffineTransform parentTransform, RenderContext context, long rowBasedId );

    /**
     * Top-left of the outer bounds, in twips like width and height.
     */
    Point2D getPosition();

}
