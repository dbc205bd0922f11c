package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.elements.style.RenderFont;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;

/**
 * A piece of an paragraph, to force a line- OR page-break. Only this types of breaks are supported and relevant. (Page
 * and column break)
 * 
 *
 */
public class Break implements ParagraphElement {
  /**
   * Possible types of breaks.
   */
  public static enum BreakType {
    /** To force a new page. */
    page,
    /** To force a new column. */
    column,
    /**
     * To force a new line of text, the same with pressing ENTER.
     */
    textWrapping
  }

  /**
   * Set once in the constructor and never changed, since the class has no setters.
   */
  private BreakType type;
  private RenderFont renderFont;

  /**
   * Creates a new break.
   * 
   * @param type the type of the layout break
   * @param renderFont the style properties of the specific run.
   */
  public Break(STBrType.Enum type, RenderFont renderFont) {
    // The schema value is reduced to the three supported kinds.
    this.type = getType(type);
    this.renderFont = renderFont;
  }

  /**
   * @see com.inet.docx.document.elements.subelements.ParagraphElement#getRenderFont()
   */
  @Override
  public RenderFont getRenderFont() {
    return renderFont;

  }

  /**
   * Return the type of the layout break
   * 
   * @return the specific BreakType.
   */
  public BreakType getType() {
    return type;
  }

  /**
   * Returns the ParagraphElementType of this element. The type of the element to access a different method of this
   * object.
   * 
   * @return the ParagraphElementType of this element.
   */
  @Override
  public ParagraphElementType getElementType() {
    return ParagraphElementType.Break;
  }

  @Override
  public String toString() {
    return getElementType() + " " + type;
  }

  /**
   * Test if this break is a config layout element, like a page or column break.
   * 
   * @return <code>true</code> if this break is one of the break types page or column, <code>false</code> otherwise.
   */
  public boolean isLayoutBreak() {
    // A text-wrapping break only ends the line, so it does not count as a layout break.
    return (type == BreakType.page || type == BreakType.column);
  }

  /**
   * Test if this break is anchored. A run can contain anchored elements as parts of it. An anchored element don't
   * insert to the layout like REgular parts of paragraphs or run and are not a part of this paragraph from the
   * layouting face.
   * 
   * @see com.inet.docx.document.elements.subelements.Positionable
   * @return always false, a break is never anchored.
   */
  @Override
  public boolean isAnchored() {
    return false;
  }

  /**
   * 
   * @see com.inet.docx.document.elements.subelements.ParagraphElement#clone()
   */
  @Override
  public ParagraphElement clone() {
    // Break has no setters, so the same instance is returned instead of a copy.
    return this;
  }

  /**
   * @param type
   * @return the type
   */
  private static BreakType getType(STBrType.Enum type) {
    // Null and every type other than page or column become textWrapping. In both cases the break
    // ends only the current line.
    if (type != null) {
      if (STBrType.PAGE.equals(type)) {
        return BreakType.page;
      } else if (STBrType.COLUMN.equals(type)) {
        return BreakType.column;
      }
    }
    return Break.BreakType.textWrapping;
  }

}
