package com.inet.report;

/**
 * Interface for elements with text orientation attributes.
 *  
 */
public interface TextOrientable
{
    /**
     * The possible values for text rotation and glyph direction are represented by constants.<br>
     * Default value: no rotation / reading direction.
     * @see #ORIENTATION_90
     * @see #ORIENTATION_DEFAULT
     * @see #ORIENTATION_180
     * @see #ORIENTATION_270
     */
    static final int ORIENTATION_0 = 0;

    /** @see #ORIENTATION_0 */
    static final int ORIENTATION_90 = 90;

    /** @see #ORIENTATION_0 */
    static final int ORIENTATION_180 = 180;

    /** @see #ORIENTATION_0 */
    static final int ORIENTATION_270 = 270;

    /** @see #ORIENTATION_0 */
    static final int ORIENTATION_DEFAULT = ORIENTATION_0;

    /**
     * The glyph constants 1 to 4 are a separate set from the rotation degrees, and 0 is the
     * default for both. TextPropertyUtil validates against TextOrientationConstants, so both sets
     * must keep the same values. The XML writer stores these as "right", "left", "down" and "up",
     * and the parser maps the same words back. Changing a number breaks that round trip only if
     * both interfaces are not changed together.
     */
    static final int GLYPH_RIGHT = 1;

    static final int GLYPH_LEFT = 2;

    static final int GLYPH_DOWN = 3;

    static final int GLYPH_UP = 4;

    /**
     * Sets the glyph orientation to the specified value.
     *   
     * @param orientation The orientation, must be 0 (default) or one of
     * {@link #GLYPH_RIGHT}, {@link #GLYPH_LEFT}, {@link #GLYPH_DOWN}, {@link #GLYPH_UP}.
     * @throws IllegalArgumentException If the orientation is invalid.
     * @see #GLYPH_DOWN
     * @see #GLYPH_LEFT
     * @see #GLYPH_RIGHT
     * @see #GLYPH_UP
     */
    public void setGlyphOrientation( int orientation ) throws IllegalArgumentException;

    /**
     * Returns the current glyph orientation.
     *  
     * @return The orientation, will be 0 (default) or one of
     * {@link #GLYPH_RIGHT}, {@link #GLYPH_LEFT}, {@link #GLYPH_DOWN}, {@link #GLYPH_UP}.
     * @see #GLYPH_DOWN
     * @see #GLYPH_LEFT
     * @see #GLYPH_RIGHT
     * @see #GLYPH_UP
     */
    public int getGlyphOrientation();

    /**
     * Sets the text rotation to the specified value.
     * Compare {@link ReportElement#setFormulaByProperty}
     * 
     * @param orientation The orientation, must be one of 0,90,180 or 270.
     * @throws IllegalArgumentException If the orientation is invalid.
     */
    public void setTextRotation( int orientation );

    /**
     * Returns the current text rotation.
     *  
     * @return The orientation, will be one of 0,90,180 or 270.
     */
    public int getTextRotation();

    /**
     * Returns the formula used for the text rotation property, if one is set. If no formula is set, null is returned.
     * @return the formula
     */
    public PropertyFormula getTextRotationProperty();

    /**
     * Sets the formula to calculate the text rotation. The formula must return an integer value representing the
     * orientations as described with {@link #setTextRotation} and 
     * {@link #getTextRotation}.
     * @param formula the formula; if null is specified, the formula is removed.
     */
    public void setTextRotationProperty( PropertyFormula formula );

    /**
     * Returns the formula used for the glyph orientation property, if one is set. If no formula is set, null is returned.
     * @return the formula
     */
    public PropertyFormula getGlyphOrientationProperty();

    /**
     * Sets the formula to calculate the glyph orientation. The formula must return an integer value representing the
     * orientations as described with {@link #setGlyphOrientation}
     * and {@link #getGlyphOrientation}.
     * @param formula the formula; if null is specified, the formula is removed.
     */
    public void setGlyphOrientationProperty( PropertyFormula formula );

}
