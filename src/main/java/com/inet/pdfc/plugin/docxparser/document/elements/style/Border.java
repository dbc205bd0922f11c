package com.inet.pdfc.plugin.docxparser.document.elements.style;

import java.awt.Color;

/**
 * Defines the style of a single border line.
 */
public class Border
{

    /** No border */
    public final static Border NONE = new Border( null, LineStyle.NONE, false, 0, 0 );

    private int size;

    private double spacing;

    private LineStyle lineStyle;

    private Color color;

    private boolean heavy = false;

    /**
     * Create a new {@link Border} with the given parameters..
     * 
     * @param color for border
     * @param lineStyleName String representation of the lineStyle
     * @param size of Border
     * @param spacing of Border
     */
    public Border( Color color, String lineStyleName, int size, double spacing )
    {
        // The name picks the style and, when it contains "heavy" in any case, sets the heavy flag.
        // E.g. "dashedHeavy" gives DASHED and heavy. A null name gives SINGLE, not heavy.
        this( color, LineStyle.parse( lineStyleName ), lineStyleName != null && lineStyleName.toLowerCase().contains( "heavy" ), size, spacing );
    }

    /**
     * Create a new {@link Border} with the given parameters.
     *
     * @param color for border
     * @param lineStyle instance of the line style
     * @param heavy true for a line that is heavy
     * @param size of Border
     * @param spacing of Border
     */
    public Border( Color color, LineStyle lineStyle, boolean heavy, int size, double spacing )
    {
        // Color may be null, as in NONE.
        this.color = color;
        this.lineStyle = lineStyle;
        // THICK is always heavy, whatever the flag says.
        this.heavy = heavy || lineStyle == LineStyle.THICK;
        this.size = size;
        this.spacing = spacing;
    }

    /**
     * @param style LineStyle to check Border
     * @return true if the Border use the defined Style
     */
    public boolean matchesStyle( LineStyle style )
    {
        // Compared by identity; LineStyle has only its shared constants as instances.
        return style == this.lineStyle;
    }

    /**
     * Returns the style of the Border.
     * 
     * @return the style
     */
    public LineStyle getLineStyle()
    {
        return this.lineStyle;
    }

    /**
     * Returns the size of the Border.
     * 
     * @return the size
     */
    public int getSize()
    {
        return this.size;
    }

    /**
     * Returns the spacing of the Border.
     * 
     * @return the spacing
     */
    public double getSpacing()
    {
        return this.spacing;
    }

    /**
     * Returns the color of the Border.
     * 
     * @return the color
     */
    public Color getColor()
    {
        return this.color;
    }

    /**
     * @return true for a heavy line
     */
    public boolean isHeavy()
    {
        return this.heavy;
    }

    /**
     * Returns the string values of the Border.
     * 
     * @return line style, size, color and spacing of the Border
     */
    @Override
    public String toString()
    {
        return this.lineStyle + " " + this.size + " " + this.color + " " + this.spacing;
    }
}
