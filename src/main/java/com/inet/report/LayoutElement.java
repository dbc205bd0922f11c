package com.inet.report;

/**
 * An element that can reach from its section down to an end section, like a line or a box.
 */
public interface LayoutElement
{
    /**
     * Sets whether the element expands to the bottom of the page when printing.
     * @param expand true to expand
     */
    public void setSelectable( boolean expand );

    /**
     * @return whether the element expands to the bottom of the page when printing
     */
    public boolean isSelectable();

    /**
     * @param lineWidth the width of the drawn line
     */
    public void setLineWidth( int lineWidth );

    /**
     * @return the width of the drawn line
     */
    public int getLineWidth();

    /**
     * @param lineStyle the style of the drawn line
     */
    public void setLineStyle( int lineStyle );

    /**
     * @return the style of the drawn line
     */
    public int getLineStyle();

    /**
     * @param x the x position of the end of the element
     */
    public void setRightX( int x );

    /**
     * @return the x position of the end of the element
     */
    public int getRightX();

    /**
     * @param y the y position of the end of the element, in the end section
     */
    public void setBottomY( int y );

    /**
     * @return the y position of the end of the element, in the end section
     */
    public int getBottomY();

    /**
     * @return the section in which the element ends
     */
    public ReportContainer getParentRef();

    /**
     * @param section the section in which the element ends
     */
    public void setParentRef( ReportContainer section );
}
