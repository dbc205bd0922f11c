package com.inet.report;

/**
 * Access to the style expression and the second text of an element.
 */
public interface ValueHolder {

    /**
     * Returns the expression for the style of the element.
     * 
     * @return the expression
     */
    public PropertyFormula getStyle3();

    /**
     * Sets the expression for the style of the element.
     * 
     * @param style the expression
     * @category Set/Get
     */
    public void setStyle( PropertyFormula style );
    
	/**
	 * Sets the text2 of the element.
	 * 
	 * @param text2
	 *            the text
	 * @category Set/Get
	 */
    public void setText2( String text2 );

	/**
	 * Return the text2 of the element.
	 * 
	 * @return the text
	 */
    public String getText2();
}
