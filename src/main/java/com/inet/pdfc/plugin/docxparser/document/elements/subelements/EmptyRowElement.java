package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;

/**
 * This element is a leaf of the document tree.
 * It represents an empty line in document.
 * e.g.
 * <p>
 * Line one <br>
 * <p>
 * Line three
 */
public class EmptyRowElement implements ContentElement {

  private RunStyle style;

  /**
   * Constructor
   *
   * @param style the style which belongs to the element
   */
  public EmptyRowElement( final RunStyle style ) {
    // The style is stored as given and returned by getStyle.
    this.style = style;
  }

  @Override
  public RunStyle getStyle() {
    return style;
  }

  @Override
  public ElementType getType() {
    return ElementType.EmptyRow;
  }

  @Override
  public String toString() {
    return getType().toString();
  }

  @Override
  public boolean isFloating() {
    return false;
  }

  public ContentElement copyElement() {
    // Returns this same instance, so copies and clones share it with the original.
    return this;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Returns the same object instead of a new one and never throws.
    return copyElement();
  }
}
