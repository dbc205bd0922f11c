/*
 * Declares the layout contract of a report element. It covers inner paddings, one-sided border
 * width and style, a base size, a current scaled size, a fixed width and height meant for page
 * break calculation, visibility, alignment, and property formulas for borders, summary, default
 * text and hyperlink. All lengths are in twips. Getters and setters come in pairs over the same
 * state. A formula property is disabled by setting null and reports null while disabled. The base
 * size switches between print and design size depending on custom margins, and getImageSource
 * returns null for elements without an image.
 */
package com.inet.report;

import com.inet.report.image.ImageSource;

/**
 * Stores and manages information about the layout of a report element.
 * Includes a position of the report element and surrounding border.
 */
public interface ElementLayout {
    /**
     * Alignment value.
     */
    int ALIGN_LEFT = 1;
    /**
     * Alignment value.
     */
    int ALIGN_CENTER = 2;
    /**
     * Alignment value.
     */
    int ALIGN_RIGHT = 3;

    // a second set of constants with the values 0 to 6
    int INDEX_ZERO = 0;
    /**
     * Interface fields are implicitly public static final. ALIGN_LEFT to ALIGN_RIGHT share the
     * values 1 to 3 with INDEX_ONE to INDEX_THREE, so a raw int does not show which set it came
     * from.
     */
    int INDEX_ONE = 1;
    int INDEX_TWO = 2;
    int INDEX_THREE = 3;
    int INDEX_FOUR = 4;
    int INDEX_FIVE = 5;
    int INDEX_SIX = 6;

    /**
     * Set the left padding in twip units.
     */
    void setPaddingLeft(int gap);

    /**
     * Return the left padding.
     * 
     * @return the gap in twip units.
     */
    int getPaddingLeft();

    /**
     * Set the right padding in twip units.
     */
    void setPaddingRight(int gap);

    /**
     * Return the right padding.
     * 
     * @return the gap in twip units.
     */
    int getPaddingRight();

    /**
     * Set the top padding in twip units.
     */
    void setPaddingTop(int gap);

    /**
     * Return the top padding.
     * 
     * @return the gap in twip units.
     */
    int getPaddingTop();

    /**
     * Sets the bottom padding.
     * 
     * @param gap the gap in twip units.
     */
    void setPaddingBottom(int gap);

    /**
     * Return the bottom padding.
     * 
     * @return the gap in twip units.
     */
    int getPaddingBottom();

    /**
     * Returns the width of the border. This value is not the full width, it
     * represents only the width of one side.
     *
     * @return the width of the border (in twips).
     */
    int getBorderWidth();

    /**
     * Sets the width of the border. This value is not the full width, it
     * represents
     * only the width of one side.
     *
     * @param width the width of the border (in twips).
     */
    void setBorderWidth(int width);

    /**
     * Returns the report element's base width.
     * <p>
     * If the report has custom margins defined in the report options this
     * method return's the print width, else the design width.
     *
     * @return the report element's width.
     */
    double getBaseWidth();

    /**
     * Sets the report element's base width.
     *
     * @param width the width (in twips).
     */
    void setBaseWidth(double width);

    /**
     * Sets the report element's base height.
     *
     * @param height the height (in twips).
     */
    void setBaseHeight(double height);

    /**
     * Returns the report element's base height.
     * <p>
     * If the report has custom margins defined in the report options this
     * method return's the print height, else the design height.
     *
     * @return the report element's height.
     */
    double getBaseHeight();

    /**
     * Returns the report element's current width.
     * 
     * @return the report element's width.
     */
    double getScaledWidth();

    /**
     * Returns the report element's current height.
     * 
     * @return the report element's height.
     */
    double getScaledHeight();

    /**
     * Gets the property formula for the top border. Formula controls border
     * around the object. Returns null when the formula is disabled.
     *
     * @return the property formula for the top border.
     */
    PropertyFormula getTopBorder();

    /**
     * Sets the property formula for the top border. Formula controls border
     * around the object. Set the formula to null to disable it.
     *
     * @param formula the property formula.
     */
    void setTopBorder(PropertyFormula formula);

    /**
     * Sets the border lines style. Supports the following styles:
     * <p>
     * <code>
     * - LINE_STYLE_SINGLE (default) <br>
     * - LINE_STYLE_DOUBLE <br>
     * - LINE_STYLE_DASH <br>
     * - LINE_STYLE_DOT <br>
     * - LINE_STYLE_NONE <br>
     * </code>
     * 
     * @param lineStyle the new line style.
     */
    void setBorderStyle(int lineStyle);

    /**
     * Returns the border lines style.
     * <p>
     * Field can return the following styles:
     * <code>
     * LINE_STYLE_SINGLE = 0;<br>
     * LINE_STYLE_DOUBLE = 1;<br>
     * LINE_STYLE_DASH = 2;<br>
     * LINE_STYLE_DOT = 3;<br>
     * LINE_STYLE_NONE = 5;<br>
     * </code>
     * 
     * @return the border line style
     */
    int getBorderStyle();

    /**
     * Returns visibility of the area. If it is set to false, any area content
     * will not be displayed.
     * 
     * @return the visibility of area.
     */
    boolean isVisible();

    /**
     * Sets visibility of the area. If it is set to false, any area content will
     * not be displayed.
     * 
     * @param isVisible flags
     */
    void setVisible(boolean isVisible);

    /**
     * Gets the property formula for the bottom com.inet.report.Formula controls border
     * around
     * the object. Returns null when the formula is disabled.
     *
     * @return the property formula for the bottom border.
     */
    PropertyFormula getBottomBorder();

    /**
     * Sets the property formula for the bottom border. Formula controls border
     * around the object. Set the formula to null to disable it.
     *
     * @param formula the property formula.
     */
    void setBottomBorder(PropertyFormula formula);

    /**
     * Sets the report element's width.
     *
     * @param width the width (in twips).
     */
    void setWidth(int width);

    /**
     * Returns the report element's width.
     * <p>
     * This width independent on report content and can by used for calculation
     * page breaks.
     *
     * @return the report element's width.
     */
    int getWidth();

    /**
     * Sets the report element's height.
     *
     * @param height the height (in twips).
     */
    void setHeight(int height);

    /**
     * Returns the report element's height.
     * <p>
     * This height independent on report content and can by used for calculation
     * page breaks.
     *
     * @return the report element's height.
     */
    int getHeight();

    /**
     * Gets the suppression flag. This flag is true whenever the
     * value of placed field is not different in neighboring rows. It would be
     * not
     * represent if this flag is set (i.e. field would have been suppressed).
     */
    boolean isSuppressIfDuplicate();

    /**
     * Sets the suppression flag.
     *
     * @param canRepeat true whenever the value of placed field would be not
     *            represent if it
     *            value was not different in neighboring rows.
     */
    void setSuppressIfDuplicate( boolean canRepeat );

    /**
     * Gets the summary formula. The formula for determination of the summary
     * text.
     */
    PropertyFormula getSummaryFormula();

    /**
     * Sets the summary formula. The formula for determination of the summary
     * text.
     *
     * @param formula the formula.
     */
    void setSummaryFormula( PropertyFormula formula );

    /**
     * Gets the default formula. The formula for determination of the default
     * text
     * of area (if field is empty).
     */
    PropertyFormula getDefaultFormula();

    /**
     * Sets the default formula. The formula for determination a default text of
     * area (if it is empty).
     *
     * @param formula the PropertyFormula for summary AreaContents.
     */
    void setDefaultFormula( PropertyFormula formula );

    /**
     * Sets the alignment for the report element. Control the text alignment
     * inside.
     *
     * @param alignment ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT.
     */
    void setAlignment( int alignment );

    /**
     * Return the current alignment for the report element. Control the text
     * alignment inside.
     *
     * @return alignment ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT.
     */
    int getAlignment();

    /**
     * Gets the property formula for the hyperlink border. Formula controls
     * border
     * around the object. Returns null when the formula is disabled.
     *
     * @return the property formula for the hyperlink border.
     */
    PropertyFormula getHyperlinkBorder();

    /**
     * Sets the property formula for the hyperlink border. Formula controls
     * border
     * around the object. Set the formula to null to disable it.
     *
     * @param formula the property formula.
     */
    void setHyperlinkBorder( PropertyFormula formula );

    /**
     * Returns the image source.
     * @return the image source or <code>null</code> when the report element has
     *         no image.
     */
    ImageSource getImageSource();

}
