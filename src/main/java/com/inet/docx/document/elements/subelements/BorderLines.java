package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.elements.style.LineProperties;

/**
 * Holds one line per border edge. Each side is independent, and any side may be null because
 * nothing here supplies a default.
 */
public class BorderLines {
  private LineProperties topLine;
  private LineProperties leftLine;
  private LineProperties bottomLine;
  private LineProperties rightLine;

  /**
   * @return the topLine
   */
  public LineProperties getTopLine() {
    return topLine;
  }

  /**
   * @param topLine the topLine to set
   */
  public void setTopLine(LineProperties topLine) {
    this.topLine = topLine;
  }

  /**
   * @return the leftLine
   */
  public LineProperties getLeftLine() {
    return leftLine;
  }

  /**
   * @param leftLine the leftLine to set
   */
  public void setLeftLine(LineProperties leftLine) {
    this.leftLine = leftLine;
  }

  /**
   * @return the bottomLine
   */
  public LineProperties getBottomLine() {
    return bottomLine;
  }

  /**
   * @param bottomLine the bottomLine to set
   */
  public void setBottomLine(LineProperties bottomLine) {
    this.bottomLine = bottomLine;
  }

  /**
   * @return the rightLine
   */
  public LineProperties getRightLine() {
    return rightLine;
  }

  /**
   * @param rightLine the rightLine to set
   */
  public void setRightLine(LineProperties rightLine) {
    this.rightLine = rightLine;
  }

}
