package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import com.inet.pdfc.plugin.docxparser.document.elements.style.Border;

/**
 * Manages four border style objects.
 */
public class ElementStyles {

  /**
   * The four slots have no fixed meaning in this class. Each getter returns null until its setter
   * has been called.
   */
  private Border firstStyle;
  private Border secondStyle;
  private Border thirdStyle;
  private Border fourthStyle;

  /**
   * Contains the first border style object.
   */
  public Border getFirstStyle() {
    return this.firstStyle;
  }

  public void setFirstStyle( Border firstStyle ) {
    this.firstStyle = firstStyle;
  }

  /**
   * Contains the second border style object.
   */
  public Border getSecondStyle() {
    return this.secondStyle;
  }

  public void setSecondStyle( Border secondStyle ) {
    this.secondStyle = secondStyle;
  }

  /**
   * Contains the third border style object.
   */
  public Border getThirdStyle() {
    return this.thirdStyle;
  }

  public void setThirdStyle( Border thirdStyle ) {
    this.thirdStyle = thirdStyle;
  }

  /**
   * Contains the fourth border style object.
   */
  public Border getFourthStyle() {
    return this.fourthStyle;
  }

  public void setFourthStyle( Border fourthStyle ) {
    this.fourthStyle = fourthStyle;
  }
}
