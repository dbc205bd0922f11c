package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.RunRenderInformations;

import java.awt.Color;

/**
 * Holds a String as paragraph element
 */
public class TextRowElement implements ParagraphElement
{

    private RenderFont renderFont;

    private String text;

    private Color color;

    private Color bgColor;

    /**
     * Constructor
     *
     * @param text The string
     * @param renderFont The font
     * @param color the text color
     * @param bgColor the text background color
     */
    public TextRowElement( String text, RenderFont renderFont, Color color, Color bgColor )
    {
        this.text = text;
        this.renderFont = renderFont;
        this.color = color;
        this.bgColor = bgColor;
    }

    /**
     * Protected constructor that requires setting render font, color and backgroundcolor afterwards by
     * extending classes.
     *
     * @param text the string
     */
    protected TextRowElement( String text )
    {
        this.text = text;
    }

    /**
     * @return the text
     */
    public String getText()
    {
        return text;
    }

    /**
     * Sets the renderfont. Use only in extending constructor
     *
     * @param font the render font
     */
    protected void setRenderFont( RenderFont font )
    {
        // Setting is allowed when no font is set yet or when the same font is passed again. A null
        // font is always rejected.
        if( renderFont != null && !renderFont.equals( font ) )
            throw new IllegalStateException( "setRenderFont() is only allowed to be used by the constructor of the extending class!" );
        if( font == null )
            throw new IllegalStateException( "A text run requires a font to be rendered." );
        renderFont = font;
    }

    /**
     * Sets the text color. Use only in extending constructor
     *
     * @param color the text color
     */
    public void setColor( Color color )
    {
        // Replacing is allowed when no color is set, when the current color is the AUTO instance
        // (compared by identity), or when the new color is equal. Null may be set, and after that
        // any color is accepted.
        if( this.color != null && this.color != RunRenderInformations.AUTO && !this.color.equals( color ) )
            throw new IllegalStateException( "setColor() is only allowed to be used by the constructor of the extending class!" );
        this.color = color;
    }

    /**
     * Sets the text background color. Use only in extending constructor
     *
     * @param color The background color
     */
    protected void setBackgroundColor( Color color )
    {
        // A null background color is accepted, and after that any color may be set.
        if( bgColor != null && !bgColor.equals( color ) )
            throw new IllegalStateException( "setBackgroundColor() is only allowed to be used by the constructor of the extending class!" );
        this.bgColor = color;
    }

    /**
     * @return the color
     */
    public Color getColor()
    {
        return color;
    }

    /**
     * @return the backgorundColor
     */
    public Color getBackgroundColor()
    {
        return bgColor;
    }

    /**
     * @return the renderFont
     */
    @Override
    public RenderFont getRenderFont()
    {
        return renderFont;
    }

    /**
     * Appends the text of the given element to this element's text.
     *
     * @param textEle the element whose text is appended
     */
    public void merge( TextRowElement textEle )
    {
        // Only the text is joined; the other element's font and colors are dropped. If this
        // element's text is null, the result starts with "null".
        text += textEle.getText();
    }

    /**
     * @return the type
     */
    @Override
    public ParagraphElementType getElementType()
    {
        return ParagraphElementType.Text;
    }

    /**
     * Simply returns false as this is no anchored element.
     */
    @Override
    public boolean isAnchored()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Null text yields "null".
        return String.valueOf( text );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ParagraphElement clone()
    {
        // Shallow copy that shares font and colors. The result is always a plain TextRowElement,
        // even for subclasses.
        return new TextRowElement( text, renderFont, color, bgColor );
    }
}
