/*
 * Holds a drawing offset as a value, the reference it is measured from, and a flag marking it as a
 * percentage.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing;

public class PositionOffset {

  public enum RelativeFrom {
    insideMargin,
    outsideMargin,
    leftMargin,
    rightMargin,
    topMargin,
    bottomMargin,
    margin,
    page,
    none
  }

  private RelativeFrom relativeFrom;

  private double value;

  private boolean percentage;

  private PositionOffset(double v, RelativeFrom rf, boolean percentage) {
    this.value = v;
    this.relativeFrom = rf;
    this.percentage = percentage;
  }

  public PositionOffset(double v) {
    // Stores the value unscaled, with reference none and the percentage flag set.
    this(v, RelativeFrom.none, true);
  }

  public PositionOffset(double v, String from, boolean percentage) {
    // Divides by 100000, so 50000 becomes 0.5; an unknown reference name makes valueOf throw
    // IllegalArgumentException.
    this(v / 100000d, RelativeFrom.valueOf(from), percentage);
  }

  public double getValue() {
    return value;
  }

  @Override
  public String toString() {
    return relativeFrom + " " + percentage + " " + value;
  }
}
