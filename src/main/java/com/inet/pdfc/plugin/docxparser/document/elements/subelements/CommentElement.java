/*
 * Wraps a Comment so it can sit in a content sequence as an element of type Comment. It has no run
 * style, is never floating, and copyElement and clone return null instead of a copy.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import com.inet.pdfc.plugin.docxparser.document.elements.Comment;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;

/**
 * Is a wrapper object for comment element
 */
public class CommentElement implements ContentElement {

  private Comment comment;

  /**
   * Creates new comment element
   */
  public CommentElement( Comment comment ) {
    this.comment = comment;
  }

  @Override
  public RunStyle getStyle() {
    // A comment element carries no run style, so callers receive null here.
    return null;
  }

  @Override
  public ElementType getType() {
    return ElementType.Comment;
  }

  @Override
  public String toString() {
    return getType() + " " + comment;
  }

  @Override
  public boolean isFloating() {
    return false;
  }

  public ContentElement copyElement() {
    return null;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copyElement();
  }
}
