package com.inet.report;

/**
 * This interface is provided by elements supporting box line style features.
 */
public interface BoxStyle
{

    /**
     * Set whether the border is closed on a page break.
     * 
     * @param newValue true if the border has to be closed on a page break, false otherwise.
     */
    void setCloseBorderOnPageBreak( boolean newValue );

    /**
     * Get whether the border is closed on a page break.
     * 
     * @return true if the border is closed on a page break, false otherwise.
     */
    boolean isCloseBorderOnPageBreak();

    /**
     * Set the color of the left side line for the element.
     * 
     * @param newValue the new property formula object to be used for the line color.
     */
    void setLeftLineColor( PropertyFormula newValue );

    /**
     * Get the property formula object of the left side line of the element.
     * 
     * @return the <code>PropertyFormula</code> object of the left side line color.
     */
    PropertyFormula getLeftLineColor();

    /**
     * Set the visibility of the right side line for the element.
     * 
     * @param newValue a <code>boolean</code> value: true if the right side line has to be visible, false otherwise.
     */
    void setRightLineVisible( boolean newValue );

    /**
     * Get the visibility of the right side line of the element.
     * 
     * @return a <code>boolean</code> value: true if the right side line has to be visible, false otherwise.
     */
    boolean isRightLineVisible();

    /**
     * Set the color of the right side line for the element.
     * 
     * @param newValue the new property formula object to be used for the line color.
     */
    void setRightLineColor( PropertyFormula newValue );

    /**
     * Get the property formula object of the right side line of the element.
     * 
     * @return the {@link PropertyFormula} object of the right side line color.
     */
    PropertyFormula getRightLineColor();

    /**
     * Sets the background color of the object.
     * 
     * @param color the background color.
     */
    void setBackgroundColor( int color );

    /**
     * @return the background color for this box
     */
    int getBackgroundColor();

    /**
     * Set the color of the top side line for the element.
     * 
     * @param newValue the new property formula object to be used for the line color.
     */
    void setTopLineColor( PropertyFormula newValue );

    /**
     * Get the property formula object of the top side line of the element.
     * 
     * @return the {@link PropertyFormula} object of the top side line color.
     */
    PropertyFormula getTopLineColor();

    /**
     * Returns the width of the ellipse used to draw the rounded corners.
     * 
     * @return an <code>int</code> value representing the ellipse width.
     */
    int getCornerWidth();

    /**
     * Set the width of the ellipse used to draw the rounded corners.
     * 
     * @param newValue an <code>int</code> value representing the ellipse width.
     */
    void setCornerWidth( int newValue );

    /**
     * Returns the height of the ellipse used to draw the rounded corners.
     * 
     * @return an <code>int</code> value representing the ellipse height.
     */
    int getCornerHeight();

    /**
     * Set the height of the ellipse used to draw the rounded corners.
     * 
     * @param newValue an <code>int</code> value representing the ellipse height.
     */
    void setCornerHeight( int newValue );

}
