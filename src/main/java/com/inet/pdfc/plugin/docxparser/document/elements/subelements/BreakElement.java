package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;

import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;

/**
 * Represents paragraph break item, which can be result of text wrapping or page/column break
 */
public class BreakElement implements ContentElement {
  /**
   * Type of break element
   */
  @SuppressWarnings( "JavaDoc" )
  public enum BreakKind {
    page,
    column,
    textWrapping;
  }

  private BreakKind breakType;
  private RunStyle style;

  /**
   * Creates new break object.
   *
   * @param type  type of break
   * @param style applied style
   */
  public BreakElement( STBrType.Enum type, RunStyle style ) {
    // A null type, or any type other than page and column, becomes textWrapping.
    this.breakType = toBreakType( type );
    this.style = style;
  }

  @Override
  public RunStyle getStyle() {
    return style;
  }

  /**
   * Returns a type of break
   */
  public BreakKind getBreakType() {
    return breakType;
  }

  @Override
  public ElementType getType() {
    return ElementType.Break;
  }

  @Override
  public String toString() {
    return getType() + " " + breakType;
  }

  @Override
  public boolean isFloating() {
    return false;
  }

  /**
   * Returns this same instance instead of a copy, so the "copy" is shared with the original.
   */
  public ContentElement copyElement() {
    return this;
  }

  @SuppressWarnings( "MixedAssignmentAsExpression" )
  private static BreakKind toBreakType( STBrType.Enum type ) {
    if( type != null ) {
      if( STBrType.PAGE.equals( type ) ) {
        return BreakKind.page;
      } else if( STBrType.COLUMN.equals( type ) ) {
        return BreakKind.column;
      }
    }
    return BreakKind.textWrapping;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Returns the same object instead of a new one and never throws.
    return copyElement();
  }
}
