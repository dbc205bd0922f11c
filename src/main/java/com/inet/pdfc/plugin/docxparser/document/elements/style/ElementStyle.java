package com.inet.pdfc.plugin.docxparser.document.elements.style;

import java.awt.Color;
import java.awt.Insets;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * Contains the style of an table cell, paragraph or run.
 */
public class ElementStyle
{

    // The parent style; may be null
    private TableStyle parentStyle;

    private ResolvedStyle font;

    private Color color;

    private CellBorders borders;

    private Insets padding;

    private STVerticalJc.Enum verticalAlign;

    private boolean visible = true;

    private boolean enabled = true;

    /**
     * Kept as the inverse of visible by setVisible.
     */
    private boolean hidden = false;

    /**
     * @param font for the style
     * @param parentStyle parent style may be null
     */
    public ElementStyle( ResolvedStyle font, TableStyle parentStyle )
    {
        this.font = font;
        this.parentStyle = parentStyle;
    }

    /**
     * Sets the parent style
     * @param parentStyle parent style
     */
    protected void setParent( TableStyle parentStyle )
    {
        this.parentStyle = parentStyle;
    }

    /**
     * @return the font
     */
    public ResolvedStyle getRunStyle()
    {
        return font;
    }

    /**
     * @param font the font to set
     */
    public void setRunStyle( ResolvedStyle font )
    {
        this.font = font;
    }

    /**
     * @return the color
     */
    public Color getColor()
    {
        // An own color wins. Without one, the parent style's color is used, and the result is null
        // if there is no parent.
        if( this.color == null && this.parentStyle != null )
            return this.parentStyle.getShading();
        return color;
    }

    /**
     * @param color the color to set
     */
    public void setColor( Color color )
    {
        this.color = color;
    }

    /**
     * @return {@link TableCellBorders Border} style of the cell
     */
    public CellBorders getBorders()
    {
        // Same fallback as for the color: own borders first, then those of the parent style.
        if( this.borders == null && this.parentStyle != null )
            return this.parentStyle.getCellBorders();
        return borders;
    }

    /**
     * Sets the TableCellBorders of the cell
     * @param borders style
     */
    public void setBorders( CellBorders borders )
    {
        this.borders = borders;
    }

    /**
     * @return the vertical align
     */
    public STVerticalJc.Enum getVerticalAlign()
    {
        return verticalAlign;
    }

    /**
     * @param align the vertical align to set
     */
    public void setVerticalAlign( STVerticalJc.Enum align )
    {
        this.verticalAlign = align;
    }

    /**
     * @return the padding
     */
    public Insets getMargins()
    {
        return this.padding;
    }

    /**
     * @param padding the padding to set
     */
    public void setMargins( Insets padding )
    {
        this.padding = padding;
    }

    /**
     * Switch the visible state of the element style
     * @param visible the new visible state
     */
    public void setVisible( boolean visible )
    {
        this.visible = visible;
        if( visible )
            this.hidden = false;
        else
            this.hidden = true;
    }

    /**
     * Switch the enable state of the element style
     * @param enabled the new enabled state
     */
    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    /**
     * Create a copy of {@link ElementStyle}
     * @return ElementStyle copy
     */
    public ElementStyle copy()
    {
        // Only the font is copied deeply. Parent, color, padding, borders and alignment are
        // shared. visible, enabled and hidden are not carried over, so the copy has the defaults:
        // visible, enabled and not hidden.
        ElementStyle copy = new ElementStyle( font != null ? font.copy() : null, this.parentStyle );
        copy.color = color;
        copy.padding = padding;
        copy.borders = borders;
        copy.verticalAlign = verticalAlign;
        return copy;
    }

    /**
     * Creates a new ElementStyle by overriding the parent values with the defined child values.
     * 
     * @param style overrides the values of the parentStyle
     * @param parentStyle fall back for default values
     * @return new ElementStyle that contains both values
     */
    public static ElementStyle merge( ElementStyle style, ElementStyle parentStyle )
    {
        // With one side null the other is returned as is, not copied, so later changes to the
        // result affect that instance.
        if( parentStyle == null )
            return style;
        if( style == null )
            return parentStyle;

        ResolvedStyle font;
        if( style.getRunStyle() == null )
        {
            font = parentStyle.getRunStyle();
        }
        else
        {
            if( parentStyle.getRunStyle() == null )
            {
                font = style.getRunStyle();
            }
            else
            {
                font = ResolvedStyle.merge( style.getRunStyle(), parentStyle.getRunStyle() );
            }
        }
        // The result keeps the child's parent style link; the link of parentStyle is dropped.
        ElementStyle copy = new ElementStyle( font, style.parentStyle );
        // Own colors of both are checked first. Only when neither has one does the child's parent
        // style supply it through getColor.
        copy.color = style.color != null ? style.color : parentStyle.color != null ? parentStyle.color : style.getColor();
        copy.borders = CellBorders.merge( style.borders, parentStyle.borders );
        copy.padding = style.padding != null ? style.padding : parentStyle.getMargins();
        copy.verticalAlign = style.verticalAlign != null ? style.verticalAlign : parentStyle.getVerticalAlign();
        return copy;
    }

    /**
     * Create a copy of {@link ElementStyle}
     * @return ElementStyle copy
     * @throws CloneNotSupportedException not thrown any case
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return this.copy();
    }
}
