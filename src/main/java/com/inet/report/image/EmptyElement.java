/*
 * Gives an ElementLayout whose width, height and border width read back what was set. Padding,
 * base and scaled sizes, borders, formulas, alignment and visibility return fixed 0, false or null
 * whatever was set.
 */
package com.inet.report.image;

import com.inet.report.ElementLayout;
import com.inet.report.PropertyFormula;

/**
 * An {@link com.inet.report.ElementLayout} that only stores width, height and border width and ignores all other properties.
 */
public class EmptyElement implements ElementLayout
{

    /**
     * Width and height are stored without any range check; the base and scaled size getters do not
     * read them.
     */
    private int    width;

    private int    height;

    private int    borderWidth;


    /**
     * Padding setters discard their value, so the matching getters report 0 even after a set.
     */
    @Override
    public void setPaddingLeft( int x )
    {
        // Ignore
    }

    @Override
    public int getPaddingLeft()
    {
        return 0;
    }

    @Override
    public void setPaddingRight( int y )
    {
        // Ignore
    }

    @Override
    public int getPaddingRight()
    {
        return 0;
    }

    @Override
    public void setPaddingTop( int y )
    {
        // Ignore
    }

    @Override
    public int getPaddingTop()
    {
        return 0;
    }

    @Override
    public void setPaddingBottom( int y )
    {
        // Ignore
    }

    @Override
    public int getPaddingBottom()
    {
        return 0;
    }

    @Override
    public int getBorderWidth()
    {
        return borderWidth;
    }

    /**
     * Stored as given, while getBorderStyle still returns 0, so the width is kept without any
     * style.
     */
    @Override
    public void setBorderWidth( int width )
    {
        borderWidth = width;
    }

    /**
     * Base and scaled sizes are always 0, independent of setWidth and setHeight.
     */
    @Override
    public double getBaseWidth()
    {
        return 0;
    }

    @Override
    public void setBaseWidth( double newWidth )
    {
        // ignore it
    }

    @Override
    public void setBaseHeight( double newHeight )
    {
        // ignore it
    }

    @Override
    public double getBaseHeight()
    {
        return 0;
    }

    @Override
    public double getScaledWidth()
    {
        return 0;
    }

    @Override
    public double getScaledHeight()
    {
        return 0;
    }

    /**
     * Border formulas are never kept; null is returned whatever was set.
     */
    @Override
    public PropertyFormula getTopBorder()
    {
        return null;
    }

    @Override
    public void setTopBorder( PropertyFormula formula )
    {
        // ignore it
    }

    @Override
    public void setBorderStyle( int style )
    {
        // ignore it
    }

    @Override
    public int getBorderStyle()
    {
        return 0;
    }

    /**
     * Always false, even after setVisible(true).
     */
    @Override
    public boolean isVisible()
    {
        return false;
    }

    @Override
    public void setVisible( boolean visible )
    {
        // ignore it
    }

    @Override
    public PropertyFormula getBottomBorder()
    {
        return null;
    }

    @Override
    public void setBottomBorder( PropertyFormula formula )
    {
        // ignore it
    }

    @Override
    public void setWidth( int w )
    {
        width = w;
    }

    @Override
    public int getWidth()
    {
        return width;
    }

    /**
     * Gets the height of the field in twips.
     *
     * @return The current height of the field in twips.
     */
    @Override
    public int getHeight()
    {
        return height;
    }

    /**
     * Sets the height of the field in twips.
     *
     * @param height The new height of the field in twips
     */
    @Override
    public void setHeight( int height )
    {
        this.height = height;
    }

    /**
     * Duplicate suppression always reads as off, whatever was set.
     */
    @Override
    public boolean isSuppressIfDuplicate()
    {
        return false;
    }

    @Override
    public void setSuppressIfDuplicate( boolean supress )
    {
        // Ignore it
    }

    /**
     * Summary, default and hyperlink border formulas behave like the border formulas: setting is
     * ignored and getting returns null.
     */
    @Override
    public PropertyFormula getSummaryFormula()
    {
        return null;
    }

    @Override
    public void setSummaryFormula( PropertyFormula formula )
    {
        // Ignore it
    }

    @Override
    public PropertyFormula getDefaultFormula()
    {
        return null;
    }

    @Override
    public void setDefaultFormula( PropertyFormula formula )
    {
        // Ignore it
    }

    @Override
    public void setAlignment( int alignment )
    {
        // ignore it
    }

    @Override
    public int getAlignment()
    {
        return 0;
    }

    @Override
    public void setHyperlinkBorder( PropertyFormula formula )
    {
        // ignore it
    }

    @Override
    public PropertyFormula getHyperlinkBorder()
    {
        return null;
    }

    /**
     * No image source is attached, so this returns null.
     */
    @Override
    public ImageSource getImageSource()
    {
        return null;
    }

}
