package com.inet.report;

/**
 * Style information of a paragraph.
 * 
 */
public interface ParagraphFormat
{
    /**Constant for no indent.
     * 
     */
    int NO_INDENT = 0;

    /**Constant for no line spacing type.
     * 
     */
    int NO_LINE_SPACING_TYPE = Integer.MIN_VALUE;

    /**Constant for no line spacing type value.
     * 
     */
    double NO_LINE_SPACING_VALUE = -Double.MAX_VALUE;

    /**
     * Returns the indent of the first text line in the current paragraph.
     * 
     * @return the indent value
     */
    int getFirstLineIndent();

    /**
     * Sets the value of the indent of the first text line.
     * 
     * @param twips the new indent value
     */
    void setFirstLineIndent(int twips);

    /**
     * Returns the formula that defines the indent of the first text line.
     * 
     * @return the indent formula
     */
    PropertyFormula getFirstLineIndentProperty();

    /**
     * Sets a formula that defines the indent of the first text line.
     * 
     * @param f the new indent formula
     */
    void setFirstLineIndentProperty(PropertyFormula f);

    /**
     * Returns the left text indent of the current paragraph.
     * 
     * @return the indent value
     */
    int getLeftIndent();

    /**
     * Sets the left text indent of the current paragraph.
     * 
     * @param twips the new indent value
     */
    void setLeftIndent(int twips);

    /**
     * Gets a formula for the left text indent of the current paragraph.
     * 
     * @return the indent formula
     */
    PropertyFormula getLeftIndentProperty();

    /**
     * Sets a formula for the left text indent of the current paragraph.
     * 
     * @param f the new indent formula
     */
    void setLeftIndentProperty(PropertyFormula f);

    /**
     * Returns the value of the right indent of the current paragraph.
     * 
     * @return the indent value
     */
    int getRightIndent();

    /**
     * Sets the value of the right indent of the current paragraph.
     * 
     * @param twips the new indent value
     */
    void setRightIndent(int twips);

    /**
     * Returns a formula that describes the right indent of the current
     * paragraph.
     * 
     * @return the indent formula
     */
    PropertyFormula getRightIndentProperty();

    /**
     * Sets a formula that describes the right indent of the current
     * paragraph.
     * 
     * @param f the new indent formula
     */
    void setRightIndentProperty(PropertyFormula f);

    /**
     * Returns the line spacing type of the current paragraph.
     * 
     * @return the line spacing type of the paragraph
     */
    int getLineSpacingType();

    /**
     * Sets the line spacing type of the current paragraph. The line spacing
     * value is set by a separate method
     * {@link com.inet.report.ParagraphFormat#setLineSpacing(double)}.
     * 
     * @param type the new line spacing type
     */
    void setLineSpacingType(int type);

    /**
     * Gets a formula that represents the line spacing type of the current
     * paragraph.
     * 
     * @return the formula for the line spacing type
     */
    PropertyFormula getLineSpacingTypeProperty();

    /**
     * Sets a formula that represents the line spacing type of the current
     * paragraph.
     * 
     * @param f the new line spacing type formula
     */
    void setLineSpacingTypeProperty(PropertyFormula f);

    /**
     * Returns the current line spacing value.
     * 
     * @return the line spacing value
     */
    double getLineSpacing();

    /**
     * Sets the line spacing value of the current paragraph.
     * 
     * @param d the new line spacing value 
     */
    void setLineSpacing(double d);

    /**
     * Returns a formula that defines the line spacing of the current paragraph.
     * 
     * @return the line spacing formula
     */
    PropertyFormula getLineSpacingProperty();

    /**
     * Sets a formula that defines the line spacing of the current paragraph.
     * 
     * @param f the new line spacing formula
     */
    void setLineSpacingProperty(PropertyFormula f);
}
