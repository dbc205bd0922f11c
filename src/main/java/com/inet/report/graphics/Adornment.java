package com.inet.report.graphics;

import com.inet.lib.layout2.ColorUtils;

/**
 * Describes the borders, background, shadow, rounding and padding of an element.
 * <p>
 * The border color from the constructor is kept as is. The resolved border color is
 * {@link #NO_COLOR} if neither a border style nor a shadow is set, otherwise it is the border color.
 * A background without alpha is stored as {@link #NO_COLOR}.
 */
public class Adornment implements Cloneable
{

    /** Parameter 'style' from constructor is set to this value to indicate that there is no adornment/style */
    public static final int NO_STYLE = 0x0;

    /** Default style value */
    public static final int DEFAULT_STYLE = 0x0;

    /** Parameter for colors from constructor is set to this value to indicate that there is no color */
    public static final int NO_COLOR = -1;

    /** Parameter for line width from constructor is set to this value to indicate that there is no line width */
    public static final int NO_WIDTH = 0;

    /** Value to indicate that there is no padding */
    public static final int NO_PADDING = 0;

    /** Parameter for shadow position */
    public static final int SHADOW_BOTTOM = 1;

    /** Parameter for shadow position */
    public static final int SHADOW_LEFT = 2;

    /** Parameter for shadow position */
    public static final int SHADOW_TOP = 3;

    /** Parameter for shadow position */
    public static final int SHADOW_RIGHT = 4;

    /** Shadow style with rounded corners */
    public static final int SHADOW_ROUNDED_BOTTOM = 5;

    /** Shadow style with rounded corners */
    public static final int SHADOW_ROUNDED_LEFT = 6;

    /** Shadow style with rounded corners */
    public static final int SHADOW_ROUNDED_TOP = 7;

    private int topStyle;

    private int leftStyle;

    private int bottomStyle;

    private int rightStyle;

    private int lineWidth;

    /**
     * This is kept exactly as given, even when there is no border. equals and hashCode use this
     * value, not the resolved one.
     */
    private int borderColor;
    
    /**
     * This is NO_COLOR when there are neither edge styles nor a shadow. toString and withoutShadow
     * use it.
     */
    private int resolvedBorderColor;

    /**
     * The constructor stores a color with alpha 0 as NO_COLOR. setBackground stores its value
     * unchanged.
     */
    private int background;

    private int shadowStyle;
    
    private int roundingWidth;

    private int roundingHeight;

    private int shadowWidth;

    private int paddingLeft;

    private int paddingTop;

    private int paddingRight;

    private int paddingBottom;

    /**
     * No shadow
     */
    public static final int SHADOW_NONE = NO_STYLE;

    /**
     * Shadow type 1
     */
    public static final int SHADOW_TYPE_1 = SHADOW_BOTTOM;

    /**
     * Shadow type 2
     */
    public static final int SHADOW_TYPE_2 = SHADOW_LEFT;

    /**
     * Shadow type 3
     */
    public static final int SHADOW_TYPE_3 = SHADOW_TOP;

    /**
     * Create a new Adornment.
     * @param topStyle top border style
     * @param leftStyle left border style
     * @param bottomStyle bottom border style
     * @param rightStyle right border stype
     * @param lineWidth line width
     * @param borderColor border color
     * @param background background color
     * @param shadow has shadow
     * @param roundingWidth amount of rounding horizontal
     * @param roundingHeight amount of rounding vertical
     * @param shadowWidth shadow width
     */
    @Deprecated
    public Adornment( int topStyle, int leftStyle, int bottomStyle, int rightStyle, int lineWidth, int borderColor, int background, boolean shadow,
                      int roundingWidth, int roundingHeight, int shadowWidth )
    {
        // true maps to SHADOW_TYPE_1, which is SHADOW_BOTTOM.
        this( topStyle, leftStyle, bottomStyle, rightStyle, lineWidth, borderColor, background, shadow?SHADOW_TYPE_1:SHADOW_NONE, roundingWidth, roundingHeight, shadowWidth );
    }
    
    /**
     * Create a new Adornment<br>
     * Can be NO_STYLE, SHADOW_..
     * @param topStyle top border style
     * @param leftStyle left border style
     * @param bottomStyle bottom border style
     * @param rightStyle right border stype
     * @param lineWidth line width
     * @param borderColor border color
     * @param background background color
     * @param shadowStyle shadow style
     * @param roundingWidth amount of rounding horizontal
     * @param roundingHeight amount of rounding vertical
     * @param shadowWidth shadow width
     */
    public Adornment( int topStyle, int leftStyle, int bottomStyle, int rightStyle, int lineWidth, int borderColor, int background, int shadowStyle,
                      int roundingWidth, int roundingHeight, int shadowWidth )
    {
        initialize( topStyle, leftStyle, bottomStyle, rightStyle, lineWidth, borderColor, background, shadowStyle, roundingWidth, roundingHeight, shadowWidth );
    }
    
    /**
     * Create a new Adornment.<br>
     * This will create a new Adornment without border and with a different background.
     * @param background the color for the background
     */
    public Adornment( int background )
    {
        // With a transparent background nothing is drawn, so the background becomes NO_COLOR and
        // the rounding is reset as well.
        this( NO_STYLE, NO_STYLE, NO_STYLE, NO_STYLE, NO_WIDTH, NO_COLOR, background, NO_STYLE, 0, 0, 0 );
    }
    
    /**
     * Set the amount of padding on the left.
     * @param padding amount of padding
     */
    public void setPaddingLeft( int padding )
    {
        this.paddingLeft = padding;
    }

    /**
     * Set the amount of padding on the top.
     * @param padding amount of padding
     */
    public void setPaddingTop( int padding )
    {
        this.paddingTop = padding;
    }
    
    /**
     * Set the amount of padding on the right.
     * @param padding amount of padding
     */
    public void setPaddingRight( int padding )
    {
        this.paddingRight = padding;
    }

    /**
     * Set the amount of padding on the bottom.
     * @param padding amount of padding
     */
    public void setPaddingBottom( int padding )
    {
        this.paddingBottom = padding;
    }
    
    /**
     * @return the amount of padding on the left.
     */
    public int getPaddingLeft()
    {
        return paddingLeft;
    }

    /**
     * @return the amount of padding on the top.
     */
    public int getPaddingTop()
    {
        return paddingTop;
    }
    
    /**
     * @return the amount of padding on the right.
     */
    public int getPaddingRight()
    {
        return paddingRight;
    }

    /**
     * @return the amount of padding on the bottom.
     */
    public int getPaddingBottom()
    {
        return paddingBottom;
    }

    /**
     * Gets style of top border.
     * @return Returns the top style, NO_STYLE if no style is declared.
     */
    public int getTopStyle()
    {
        return topStyle;
    }
    
    /**
     * Gets style of left border.
     * @return Returns the left style.<br>
     * NO_STYLE if no style is declared, otherwise the corresponding style type is returned.
     */
    public int getLeftStyle()
    {
        return leftStyle;
    }
    
    /**
     * Gets style of bottom border.
     * @return Returns the bottom style.<br>
     * NO_STYLE if no style is declared, otherwise the corresponding style type is returned.
     */
    public int getBottomStyle()
    {
        return bottomStyle;
    }
    
    /**
     * Gets style of right border.
     * @return Returns the right style, NO_STYLE if no style is declared.
     */
    public int getRightStyle()
    {
        return rightStyle;
    }

    /**
     * Gets the line width. 
     * @return Returns the line width.
     */
    public int getLineWidth()
    {
        return lineWidth;
    }
    
    /**
     * Gets the border color.<br>
     * This can be a negative value representing a special color like NO_COLOR.
     * @return Returns the border color from the constructor.
     * @see #getResolvedBorderColor()
     */
    public int getBorderColor()
    {
        return borderColor;
    }

    /**
     * Gets the resolved border color.<br>
     * This is NO_COLOR if there is neither a border nor a shadow.
     * @return Returns the resolved border color.
     * @see #getBorderColor()
     */
    public int getResolvedBorderColor()
    {
        return resolvedBorderColor;
    }

    /**
     * Gets the background color. 
     * @return Returns the background.
     */
    public int getBackground()
    {
        return background;
    }
    
    /**
     * Check if this <code>Adornment</code> has a shadow.
     * @return Returns true if a shadow style is set.
     */
    public boolean hasShadow()
    {
        return shadowStyle != SHADOW_NONE;
    }
    
    /**
     * Gets the horizontal rounding. 
     * @return Returns the roundingWidth.
     */
    public int getRoundingWidth()
    {
        return roundingWidth;    
    }

    /**
     * Gets the vertical rounding. 
     * @return Returns the roundingHeight.
     */
    public int getRoundingHeight()
    {
        return roundingHeight;
    }
    
    /**
     * Gets the shadow width. 
     * @return the width of the shadow
     */
    public int getShadowWidth()
    {
        return shadowWidth;
    }
    
    /**
     * Sets all values. Without border styles the line width is reset and, without shadow, the resolved border color too.
     * A transparent background is stored as NO_COLOR. The rounding is reset if there is no border, shadow or background.
     */
    private void initialize( int topStyle, int leftStyle, int bottomStyle, int rightStyle, int lineWidth, int borderColor, int background, int shadowStyle, int roundingWidth, int roundingHeight, int shadowWidth )
    {
        this.shadowStyle = shadowStyle;
        boolean shadow = shadowStyle != NO_STYLE;
        boolean styles = leftStyle != NO_STYLE || rightStyle != NO_STYLE || topStyle != NO_STYLE || bottomStyle != NO_STYLE;
        int lineW = lineWidth;
        // The raw color is stored before the local copy is reset, so getBorderColor keeps the
        // constructor value and only resolvedBorderColor becomes NO_COLOR.
        this.borderColor = borderColor;
        if( !styles )
        {
            // With no edge style the line width is always 0. A shadow alone keeps the border color
            // but not the width.
            lineW = NO_WIDTH;
            if( !shadow )
            {
                borderColor = NO_COLOR;
            }
        }
        boolean back = ColorUtils.getAlpha( background ) != 0;
        if( !back )
        {
            background = NO_COLOR;
        }

        // Rounding is kept only if a border, a shadow or a visible background exists. For example,
        // withRounding(10, 10) on a bare Adornment still gives 0, 0.
        if( !styles && !shadow && !back )
        {
            roundingWidth = 0;
            roundingHeight = 0;
        }
        
        this.resolvedBorderColor = borderColor;
        this.background = background;

        this.lineWidth = lineW;
        this.roundingWidth = roundingWidth;
        this.roundingHeight = roundingHeight;
        this.shadowWidth = shadowWidth;
        this.leftStyle = leftStyle;
        this.topStyle = topStyle;
        this.rightStyle = rightStyle;
        this.bottomStyle = bottomStyle;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true;
        }
        else if( !( obj instanceof Adornment ) )
        {
            return false;
        }
        else
        {
            Adornment a = (Adornment)obj;
            // Padding takes part in equality even though the with... methods reset it.
            return borderColor == a.borderColor && background == a.background && 
                   lineWidth == a.lineWidth && 
                   roundingWidth == a.roundingWidth && 
                   roundingHeight == a.roundingHeight && 
                   shadowWidth == a.shadowWidth && 
                   leftStyle == a.leftStyle && topStyle == a.topStyle && rightStyle == a.rightStyle && 
                   bottomStyle == a.bottomStyle && shadowStyle == a.shadowStyle &&
                   paddingLeft == a.paddingLeft && paddingTop == a.paddingTop && 
                   paddingRight == a.paddingRight && paddingBottom == a.paddingBottom;
        }
    }
    
    @Override
    public int hashCode()
    {
        // The hash is computed on each call, so changes made by the setters are always reflected.
        int hash = 0;
        hash = 31 * hash + borderColor;
        hash = 31 * hash + background;
        hash = 31 * hash + lineWidth;
        hash = 31 * hash + roundingWidth;
        hash = 31 * hash + roundingHeight;
        hash = 31 * hash + shadowWidth;
        hash = 31 * hash + leftStyle;
        hash = 31 * hash + topStyle;
        hash = 31 * hash + rightStyle;
        hash = 31 * hash + bottomStyle;
        hash = 31 * hash + shadowStyle;
        hash = 31 * hash + paddingLeft;
        hash = 31 * hash + paddingTop;
        hash = 31 * hash + paddingRight;
        hash = 31 * hash + paddingBottom;
        return hash;
    }

    /**
     * Get a edge style.
     * @param isDownEdge <code>true</code> gets the top edge style,<br>
     *                   <code>false</code> gets the left edge style.
     * @return 0 for no edge
     */
    public int getEdgeStyle( boolean isDownEdge )
    {
        // true gives the top style and false gives the left style. Bottom and right are not
        // reachable here.
        if( isDownEdge )
        {
            return topStyle;
        }
        else
        {
            return leftStyle;
        }
    }
    
    public void setTopStyle( int topStyle )
    {
        this.topStyle = topStyle;
    }
    
    public void setRightStyle( int rightStyle )
    {
        this.rightStyle = rightStyle;
    }
    
    public void setBottomStyle( int bottomStyle )
    {
        this.bottomStyle = bottomStyle;
    }
    
    public void setLeftStyle( int leftStyle )
    {
        this.leftStyle = leftStyle;
    }

    /**
     * Creates a copy from this Adornment.
     * @return the new <code>Adornment</code>
     */
    public Adornment copy()
    {
        try
        {
            // All fields are primitives, so the copy is independent.
            return (Adornment)super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            // This cannot happen while the class implements Cloneable.
            throw new InternalError( "Adornment clone failed" );
        }
    }

    /**
     * Changes the Linewidth.
     * @param i the new value
     */
    public void setLineWidth( int i )
    {
        lineWidth = i;
    }

    /**
     * Gets the top border width
     * @return the top border width
     */
    public int getTopBorderWidth()
    {
        // The top edge counts a shadow for SHADOW_TOP and SHADOW_RIGHT. The rounded shadow styles
        // never add to any edge.
        return computeBorderWidth( topStyle, shadowStyle == SHADOW_TOP || shadowStyle == SHADOW_RIGHT );
    }
    /**
     * Gets the left border width
     * @return the left border width
     */
    public int getLeftBorderWidth()
    {
        return computeBorderWidth( leftStyle, shadowStyle == SHADOW_TOP || shadowStyle == SHADOW_LEFT );
    }
    /**
     * Gets the bottom border width
     * @return the bottom border width
     */
    public int getBottomBorderWidth()
    {
        return computeBorderWidth( bottomStyle, shadowStyle == SHADOW_LEFT || shadowStyle == SHADOW_BOTTOM );
    }
    /**
     * Gets the right border width
     * @return the right border width
     */
    public int getRightBorderWidth()
    {
        return computeBorderWidth( rightStyle, shadowStyle == SHADOW_RIGHT || shadowStyle == SHADOW_BOTTOM );
    }

    /**
     * Helper method for computing the border width from the edge style and the shadow state.
     * @param edgeStyle the style of the edge 
     * @param hasShadow the shadow behind the edge
     * @return the border width
     */
    private int computeBorderWidth( int edgeStyle, boolean hasShadow )
    {
        int result = 0;
        if( edgeStyle != NO_STYLE )
        {
            // Worked example with lineWidth 10: 10 + 11 + 4 = 25, or 100 when the shadow is behind
            // this edge. An edge without style is 0 regardless of width or shadow.
            result = lineWidth + 11 + 4;
            if( edgeStyle == Adornment.SHADOW_LEFT )
            {
                // This compares the edge style, not the shadow style, with SHADOW_LEFT (2). With
                // lineWidth 10 it adds 20.
                result += lineWidth * 2;
            }
            if( hasShadow )
            {
                result += 75;
            }
        }
        return result;
    }
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "Adornment:\n" );
        sb.append( "background: " ).append( background ).append( "\n" );
        sb.append( "topStyle: " ).append( topStyle ).append( "\n" );
        sb.append( "leftStyle: " ).append( leftStyle ).append( "\n" );
        sb.append( "bottomStyle: " ).append( bottomStyle ).append( "\n" );
        sb.append( "rightStyle: " ).append( rightStyle ).append( "\n" );
        sb.append( "LineWidth: " ).append( lineWidth ).append( "\n" );
        // This prints the resolved color, not the one given to the constructor.
        sb.append( "BorderColor: " ).append( resolvedBorderColor ).append( "\n" );
        sb.append( "shadowStyle: " ).append( shadowStyle ).append( "\n" );
        sb.append( "roundingWidth: " ).append( roundingWidth ).append( "\n" );
        sb.append( "roundingHeight: " ).append( roundingHeight ).append( "\n" );
        sb.append( "paddingLeft: " ).append( paddingLeft ).append( "\n" );
        sb.append( "paddingTop: " ).append( paddingTop ).append( "\n" );
        sb.append( "paddingRight: " ).append( paddingRight ).append( "\n" );
        sb.append( "paddingBottom: " ).append( paddingBottom ).append( "\n" );
        return sb.toString();
    }

    /**
     * Changes the background color of this Adornment.
     * @param col the new background color
     */
    public void setBackground( int col )
    {
        background = col;
    }

    /**
     * Type of the shadow.
     * @return type of the shadow
     */
    public int getShadowStyle()
    {
        return shadowStyle;
    }

    /**
     * If this adornment have rounded corners.
     * @return true if have rounded corners
     */
    public boolean hasRoundedCorners()
    {
        // Only styles 5 to 7 count as rounded. hasShadow is true for these and for every other
        // style except 0.
        switch( shadowStyle )
        {
            case SHADOW_ROUNDED_BOTTOM:
            case SHADOW_ROUNDED_LEFT:
            case SHADOW_ROUNDED_TOP:
                return true;
            default:
                return false;
        }
    }

    /**
     * Create a adornment without shadow.
     * @return new adornemnt without shadow.
     */
    public Adornment withoutShadow()
    {
        // This builds a new Adornment through the constructor, so padding is not copied and starts
        // at 0. Passing the resolved color turns a border color without edge styles into NO_COLOR.
        return new Adornment( topStyle, leftStyle, bottomStyle, rightStyle, lineWidth, resolvedBorderColor, background, 
                              SHADOW_NONE, roundingWidth, roundingHeight, shadowWidth );
    }

    /**
     * Create a adornment with a new border.
     * @param borderColor the color value
     * @param width the width
     * @return new adornment
     */
    public Adornment withBorder( int borderColor, int width )
    {
        // The new width is reset to 0 if no edge style is set, and padding starts at 0.
        return new Adornment( topStyle, leftStyle, bottomStyle, rightStyle, width, borderColor, background, 
                              shadowStyle, roundingWidth, roundingHeight, shadowWidth );
    }

    /**
     * Create a adornment with a rounding.
     * @param roundingWidth width
     * @param roundingHeight height
     * @return new adornment
     */
    public Adornment withRounding( int roundingWidth, int roundingHeight )
    {
        // Rounding is dropped again if there is no border, shadow or visible background. Padding
        // starts at 0.
        return new Adornment( topStyle, leftStyle, bottomStyle, rightStyle, lineWidth, borderColor, background, 
                              shadowStyle, roundingWidth, roundingHeight, shadowWidth );
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Returns the same kind of copy as copy(), which never throws.
        return copy();

    }
}
