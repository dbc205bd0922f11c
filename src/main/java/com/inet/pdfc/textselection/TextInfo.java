package com.inet.pdfc.textselection;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.model.PagedElement;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A piece of text of a page with the position of each character, used to select and search text.
 */
@PublicApi
public interface TextInfo extends PagedElement
{
    /**
     * @return the text
     */
    public String getText();

    /**
     * @return the bounds of each character, scaled
     */
    public List<Rectangle2D> getAreas();

    /**
     * @return the x coordinate of the text, not scaled
     */
    public double getX();

    /**
     * @return the y coordinate of the top of the text, not scaled
     */
    public double getY();

    /**
     * @return the height of the text, not scaled
     */
    public double getHeight();

    /**
     * @return the rotation of the text in radians
     */
    public double getRotation();

    /**
     * @return the widths of the characters, not scaled
     */
    public float[] getCharWidth();

    /**
     * @return the width of a white space, scaled
     */
    public int getWhiteSpaceWidth();

    /**
     * @return true if the text is in the first document
     */
    public boolean isLeft();

    /**
     * Sets the scale of the view in which the text is shown.
     * @param scale the scale
     */
    public void setScale( double scale );

    /**
     * @return the scale of the view in which the text is shown
     */
    public float getScale();
}
