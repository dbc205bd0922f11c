/*
 * Paints a horizontal bar whose filled width is value's share of the range from minimum to
 * maximum, anchored at the left or the right edge. The setters store values without any checks, so
 * paint clamps value to the range itself.
 */
package com.inet.report.beans;

import java.awt.Component;
import java.awt.Graphics;

/**
 * A simple progress bar component
 */
public class ProgressBar extends Component {

  private static final long serialVersionUID = 2121021964753127612L;

  private int minimum = 0;
  private int maximum = 100;
  private int value = 50;
  private boolean fillFromLeft = true;

  @Override
  public void paint(Graphics g) {
    // When the range is zero or negative, nothing is drawn, not even the background.
    if (minimum >= maximum) {
      return;
    }
    int xToFill = 0;
    if (value >= maximum) {
      xToFill = getWidth();
    } else if (value <= minimum) {
      xToFill = 0;
    } else {
      // For example, minimum 0, maximum 200, value 50 and width 120 give a ratio of 0.25 and an
      // xToFill of 30. The int cast truncates any fraction.
      double relationScreenToValue = (double)(value - minimum) / (maximum - minimum);
      xToFill = (int)(getWidth() * relationScreenToValue);
    }
    // paint the background unless the bar fills the whole width
    if (getBackground() != null && xToFill != getWidth()) {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    if (fillFromLeft) {
      g.setColor(getForeground());
      g.fillRect(0, 0, xToFill, getHeight());
    } else {
      g.setColor(getForeground());
      // The fill is anchored at the right edge: with width 120 and xToFill 30, it starts at x 90.
      g.fillRect(getWidth() - xToFill, 0, xToFill, getHeight());
    }
  }

  public int getMaximum() {
    return maximum;
  }

  public void setMaximum(int maximum) {
    this.maximum = maximum;
  }

  public int getMinimum() {
    return minimum;
  }

  public void setMinimum(int minimum) {
    this.minimum = minimum;
  }

  public int getValue() {
    return value;
  }

  public void setValue(int value) {
    this.value = value;
  }

  public boolean isFillFromLeft() {
    return fillFromLeft;
  }

  public void setFillFromLeft(boolean fillFromLeft) {
    this.fillFromLeft = fillFromLeft;
  }
}
