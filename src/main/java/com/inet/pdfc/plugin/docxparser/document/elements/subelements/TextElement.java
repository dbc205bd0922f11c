package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import java.awt.Color;

import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;

/**
 * Represents text as element of text in word document. This contains a single piece of text with one particular style
 * and renderColor.
 */
public class TextElement implements ContentElement {

  private RunStyle style;

  private Color color;

  private Color backgroundColor;

  /**
   * Text of Text Element (note: this can be a character)
   */
  private String text;

  /**
   * Standard constructor for the TextElement<br>
   * Note: including text and style
   * 
   * @param text the text
   * @param style the style of the text to be used
   * @param color the color of the text
   * @param backgroundColor the background-color of the text
   */
  public TextElement(String text, RunStyle style, Color color, Color backgroundColor) {
    this.text = text;
    this.style = style;
    this.color = color;
    this.backgroundColor = backgroundColor;
  }

  /**
   * Constructor of this element, that initializes the element with the given <code>Text</code>.
   * 
   * @param text the String to initialize this Element with.
   */
  protected TextElement(String text) {
    this.text = text;
  }


  /**
   * get the text of this TextElement
   * 
   * @return a String represanting the text of this element.
   */
  public String getText() {
    return text;
  }

  /**
   * @param pFont to to tbe used by this text.
   */
  protected void setStyle(RunStyle pFont) {
    // Setting is allowed while the style is unset, or with a value equal to the current one. Any
    // different value, null included, throws once a style is set.
    if ((style != null) && (!style.equals(pFont))) {
      throw new IllegalStateException(
          "setRenderFont() is only allowed to be used by the constructor of the extending class!");
    }
    style = pFont;
  }

  /**
   * @param pColor to to tbe used by this text.
   */
  public void setColor(Color pColor) {
    // Same write-once rule as setFont, but this one is public. Passing null after a color is set
    // throws.
    if ((color != null) && (!color.equals(pColor))) {
      throw new IllegalStateException("setColor() is only allowed to be used by the constructor of the extending class!");
    }
    color = pColor;
  }

  /**
   * @param pBgColor to to tbe used by this text.
   */
  protected void setBackgroundColor(Color pBgColor) {
    // Write-once like the other setters. Passing an equal value again is accepted.
    if ((backgroundColor != null) && (!backgroundColor.equals(pBgColor))) {
      throw new IllegalStateException(
          "setBackgroundColor() is only allowed to be used by the constructor of the extending class!");
    }
    backgroundColor = pBgColor;
  }

  /**
   * @return the color used by this text.
   */
  public Color getColor() {
    return color;
  }

  /**
   * @return the background color used by this text.
   */
  public Color getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * Returns the style of this element.
   * 
   * @return the style of this element, null if no style is set.
   */
  @Override
  public RunStyle getStyle() {
    return style;
  }

  /**
   * Appends given TextElement to this one.
   * 
   * @param toAppend TextElement to be appended.
   */
  public void append(TextElement toAppend) {
    // Only the text is joined. The style and colors of the appended element are dropped, and a
    // null text on either side becomes "null" in the result.
    text += toAppend.getText();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ElementType getType() {
    return ElementType.Text;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFloating() {
    return false;
  }

  @Override
  public String toString() {
    // valueOf keeps a null text from throwing and returns "null".
    return String.valueOf(text);
  }

  public ContentElement copy() {
    // Shallow copy: the style and color objects are shared with the original.
    return new TextElement(text, style, color, backgroundColor);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }

}
