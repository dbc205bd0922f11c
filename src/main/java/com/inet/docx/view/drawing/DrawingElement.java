package com.inet.docx.view.drawing;

import com.inet.docx.document.elements.subelements.drawing.TextWrapping;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * An interface for all kind of drawings in a document
 */
public interface DrawingElement
{

    /**
     * @return the textWrappingStyle_Docx_Count
     */
    public TextWrapping getTextWrapping();

    /**
     * AbstractDrawingElement stores the value as given, and it stays null until set.
     */
    public void setTextWrapping( TextWrapping textWrappingStyle_Docx_Count );

    /**
     * @return the textWrappingSide_Docx_Count
     */
    public TextWrapping.Side getTextWrappingSide();

    /**
     * The side is kept apart from the wrapping itself; AbstractDrawingElement returns null until
     * it is set.
     */
    public void setTextWrappingSide( TextWrapping.Side textWrappingSide_Docx_Count );

    /**
     * @return the isBackground_Docx_Count
     */
    public boolean isBackground();

    /**
     * AbstractDrawingElement starts with false.
     */
    public void setBackground( boolean isBackground_Docx_Count );

    /**
     * @return the elements
     */
    @Nonnull
    public List<DrawingElement> getElements();

    /**
     * This transformation can be used for all DrawingElements, which, taking there rotation into account derive a new
     * coordinate system. All effects, like scaling, flipped modes an d rotation will be transformed into the
     * coordinates set by this method.
     * 
     * @return AffineTransform which will remap the passed coordinates into a new coordinate system, replicating all
     *         needed modifications
     */
    public AffineTransform getTransformation();

    /**
     * Retrieves the width of this element.
     * @return the width.
     */
    public double getWidth();

    /**
     * Retrieves the height of this element.
     * @return the height.
     */
    public double getHeight();

    /**
     * Sets the height of this element.
     * @param height the height.
     */
    public void setHeight( double height );

    /**
     * Sets the width of this element.
     * @param width the width.
     */
    public void setWidth( double width );

    /**
     * The shape of this element.
     * @return the bounds shape.
     */
    public Shape getBoundsShape();

    /**
     * Retrieves the position of this element.
     * @return the position.
     */
    public Point2D getPosition();

    /**
     * PictureElement builds a new object on each call from its stroke width in twips.
     */
    public BorderLineExternalWidths getBorderLineExternalWidths();

}
