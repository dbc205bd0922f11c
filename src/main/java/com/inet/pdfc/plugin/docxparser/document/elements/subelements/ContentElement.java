package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;

/**
 * An element of the content of a paragraph, for example text or a tab stop.
 */
public interface ContentElement {

  /**
   * Returns the {@link ElementType}.
   * 
   * @return the {@link ElementType}.
   */
  ElementType getType();

  /**
   * @return true, if the element is floating, for example a floating image or word art.
   */
  boolean isFloating();

  

  /**
   * Returns the style of this element.
   * 
   * @return the style of this element, null if no style is set.
   */
  public RunStyle getStyle();
  
  /**
   * Type of the ContentElement. For now: <br>
   * TextElement = Text; TabStop = Tab <br>
   * Note: additional types may be added.
   * 
   *
   */
  public enum ElementType {
    /**
     * Some constants are upper case (IMAGE, SHAPE, DRAWING) and some are mixed case. name() and
     * valueOf use this exact spelling, so renaming a constant changes their results.
     */
    Break, Chart, Comment, EmptyRow, Field, FootnoteReference, IMAGE, MathFunction, SHAPE, Tab, TablePanel, Text, DRAWING,
  }

}
