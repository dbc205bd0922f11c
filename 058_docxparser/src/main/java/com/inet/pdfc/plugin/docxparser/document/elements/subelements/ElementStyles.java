package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import com.inet.pdfc.plugin.docxparser.document.elements.style.BorderSpec;

/**
 * Manages four border style objects.
 */
public class ElementStyles {

  /**
   * The four slots have no fixed meaning in this class. Each getter returns null until its setter
   * has been called.
   */
  private BorderSpec firstStyle;
  private BorderSpec secondStyle;
  private BorderSpec thirdStyle;
  private BorderSpec fourthStyle;

  /**
   * Contains the first border style object.
   */
  public BorderSpec getFirstStyle() {
    return this.firstStyle;
  }

  public void setFirstStyle( BorderSpec firstStyle ) {
    this.firstStyle = firstStyle;
  }

  /**
   * Contains the second border style object.
   */
  public BorderSpec getSecondStyle() {
    return this.secondStyle;
  }

  public void setSecondStyle( BorderSpec secondStyle ) {
    this.secondStyle = secondStyle;
  }

  /**
   * Contains the third border style object.
   */
  public BorderSpec getThirdStyle() {
    return this.thirdStyle;
  }

  public void setThirdStyle( BorderSpec thirdStyle ) {
    this.thirdStyle = thirdStyle;
  }

  /**
   * Contains the fourth border style object.
   */
  public BorderSpec getFourthStyle() {
    return this.fourthStyle;
  }

  public void setFourthStyle( BorderSpec fourthStyle ) {
    this.fourthStyle = fourthStyle;
  }
}
