package com.inet.report.beans;

import java.awt.Component;
import java.awt.Graphics;

/**
 * A component that draws a diagonal line
 */
public class DiagonalLine extends Component {

  private static final long serialVersionUID = 8206936717432882727L;

  /**
   * The default is upper left to lower right.
   */
  private boolean fromUpperLeftToLowerRight = true;

  @Override
  public void paint(Graphics g) {
    g.setColor(getForeground());
    if (fromUpperLeftToLowerRight) {
      // The -1 keeps the end point on the last pixel: a 100 by 50 component draws to 99,
      // 49.
      g.drawLine(0, 0, getWidth() - 1, getHeight() - 1);
    } else {
      g.drawLine(getWidth() - 1, 0, 0, getHeight() - 1);
    }
  }

  /**
   * @return Returns the fromUpperLeftToLowerRight.
   */
  public boolean isFromUpperLeftToLowerRight() {
    return fromUpperLeftToLowerRight;
  }

  /**
   * @param fromUpperLeftToLowerRight
   *          The fromUpperLeftToLowerRight to set.
   */
  public void setFromUpperLeftToLowerRight(boolean fromUpperLeftToLowerRight) {
    this.fromUpperLeftToLowerRight = fromUpperLeftToLowerRight;
  }
}
