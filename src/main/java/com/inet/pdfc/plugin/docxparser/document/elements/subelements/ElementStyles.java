package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import com.inet.pdfc.plugin.docxparser.document.elements.style.BorderSpec;

/**
 * Manages four border style objects.
 */
public class ElementStyles {

  /**
   * The borders of the four sides. Each getter returns null until its setter has been called.
   */
  private BorderSpec firstStyle;
  private BorderSpec secondStyle;
  private BorderSpec thirdStyle;
  private BorderSpec fourthStyle;

  /**
   * Contains the top border style object.
   */
  public BorderSpec getTop() {
    return this.firstStyle;
  }

  public void setTop( BorderSpec firstStyle ) {
    this.firstStyle = firstStyle;
  }

  /**
   * Contains the left border style object.
   */
  public BorderSpec getLeft() {
    return this.secondStyle;
  }

  public void setLeft( BorderSpec secondStyle ) {
    this.secondStyle = secondStyle;
  }

  /**
   * Contains the bottom border style object.
   */
  public BorderSpec getBottom() {
    return this.thirdStyle;
  }

  public void setBottom( BorderSpec thirdStyle ) {
    this.thirdStyle = thirdStyle;
  }

  /**
   * Contains the right border style object.
   */
  public BorderSpec getRight() {
    return this.fourthStyle;
  }

  public void setRight( BorderSpec fourthStyle ) {
    this.fourthStyle = fourthStyle;
  }
}
