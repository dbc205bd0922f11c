/*
 * Declares the editable border, diagonal, shadow, fill and corner settings of a formatted item as
 * getter and setter pairs, with colors passed as PropertyFormula objects and styles, radius and
 * rotation as plain ints. The LINE_STYLE constants are the codes that
 * ShapePropertyList.createDefaultProperties turns into shape line properties.
 */
package com.inet.report;

/**
 * Provides mutable  line formatting
 */
public interface CellLineFormat {

    /**
     * Line styles.
     */
    public static final int STYLE_NONE = 0;

    /**
     * ShapePropertyList handles this code like STYLE_NONE: it adds no line style or dashing
     * property, so only the color, the width when it differs from 12700, and the dash-drawing
     * property are emitted.
     */
    public static final int LINE_STYLE_SINGLE = 1;

    /**
     * Mapped by ShapePropertyList to line style 1 with a fixed width of 2 * 19050 = 38100,
     * whatever width the caller asked for.
     */
    public static final int LINE_STYLE_DOUBLE = 2;

    /**
     * Mapped by ShapePropertyList to dashing value 1, which also forces the width property to be
     * written even at the default 12700.
     */
    public static final int LINE_STYLE_DASHED = 3;

    /**
     * Mapped by ShapePropertyList to dashing value 2; like DASHED it forces the width property
     * out.
     */
    public static final int LINE_STYLE_DOTTED = 4;

    //-------------------------------------------------------------

    public void setLeftLineVisible( boolean visible );

    public boolean isLeftLineVisible();

    /**
     * Every color accessor in this interface takes or returns a PropertyFormula rather than an int
     * color value.
     */
    public void setLeftLineColor( final PropertyFormula value );

    public PropertyFormula getLeftLineColor();

    //-------------------------------------------------------------

    /**
     * Set visibility of cell border
     */
    public void setRightLineVisible( boolean right );

    public boolean isRightLineVisible();

    public void setRightLineColor( final PropertyFormula value );

    public PropertyFormula getRightLineColor();

    //-------------------------------------------------------------

    /**
     * Sets top line style.
     */
    public void setTopLineStyle( int top );

    /**
     * Styles are plain ints; nothing in the interface limits them to the constants above.
     */
    public int getTopLineStyle();

    public void setTopLineColor( final PropertyFormula value );

    public PropertyFormula getTopLineColor();

    //-------------------------------------------------------------

    public void setCornerRadius( int d );

    public int getRotation();

    //-------------------------------------------------------------

    /**
     * Sets color of bottom line
     */
    public void setBottomLineColor( final PropertyFormula value );

    public PropertyFormula getBottomLineColor();

    //-------------------------------------------------------------

    /**
     * returns the linestyle of the left boxline
     */
    public int getLeftLineStyle();

    public void setLeftLineStyle( int style );

    //-------------------------------------------------------------

    public PropertyFormula getDiagonalColor();

    public void setDiagonalColor( final PropertyFormula value );

    public int getDiagonalStyle();

    public void setDiagonalStyle( int style );

    //-------------------------------------------------------------

    /**
     * returns the color used for the shadow
     */
    public PropertyFormula getShadowColor();

    public void setShadowColor( final PropertyFormula value );

    //-------------------------------------------------------------

    /**
     * Sets the shadow style
     */
    public void setShadowStyle( int s );

    public int getShadowStyle();

    //-------------------------------------------------------------

    /**
     * Sets the fillcolor of the item.
     */
    public void setFillColor( final PropertyFormula fillColor );

    public PropertyFormula getFillColor();

    //-------------------------------------------------------------

    /**
     * Sets the fillstyle of the item
     */
    public void setFillStyle( int fillStyle );

    public int getFillStyle();

    //-------------------------------------------------------------
    public void setPatternColor( final PropertyFormula value );

    public PropertyFormula getPatternColor();

    //-------------------------------------------------------------

    /**
     * Sets whether the item should be filled with a fillcolor
     */
    public void setFillVisible( boolean visible );

    public void setBackColor( final PropertyFormula c );

    public boolean isFillVisible();

    public PropertyFormula getBackColor();

}
