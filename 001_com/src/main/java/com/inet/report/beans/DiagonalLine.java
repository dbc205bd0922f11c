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
      // The -1 keeps the end point on the last pixel: a 100 by 50 component draws to getX()+99,
      // getY()+49.
      g.drawLine(getX(), getY(), getX() + getWidth() - 1, getY() + getHeight() - 1);
    } else {
      g.drawLine(getX() + getWidth() - 1, getY(), getX(), getY() + getHeight() - 1);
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
