package com.inet.report.html2;

/**
 * Helper class for generating the correct CSS style definition
 */
public class ElementStyle {

  private int width, height, marginLeft, marginRight;
  private int marginTop, marginBottom, rotation, hash;
  private boolean visible;
  private String cssClass;
  private int[] values;

  /**
   * Creates an instance of ElementStyle.
   *
   * @param width the elements width
   * @param height the elements height
   * @param rotation the rotation
   * @param marginLeft the margin
   * @param marginRight the margin
   * @param marginTop the margin
   * @param marginBottom the margin
   * @param visible TRUE if the element will be shown in the client
   */
  public ElementStyle(int width, int height, int rotation, int marginLeft, int marginRight, int marginTop, int marginBottom,
                      boolean visible) {
    this.width = width;
    this.height = height;
    this.rotation = rotation;
    this.marginLeft = marginLeft;
    this.marginRight = marginRight;
    this.marginTop = marginTop;
    this.marginBottom = marginBottom;
    this.visible = visible;
    // The values are built once here. buildValues() returns this cached array from then on, so the
    // fields must not change after construction.
    this.values = buildValues();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof ElementStyle)) {
      return false;
    }
    ElementStyle other = (ElementStyle) obj;
    // Both arrays always have eight entries, so the loop cannot run past the other array.
    int[] otherValues = other.buildValues();
    for (int i = 0; i < values.length; i++) {
      if (otherValues[i] != values[i]) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    // The hash covers the same eight values as equals(), in the same order. The cached value is
    // recomputed only while it is 0.
    if (hash == 0) {
      for (int i = 0; i < values.length; i++) {
        int val = values[i];
        hash = 31 * hash + val;
      }
    }
    return hash;
  }

  private int[] buildValues() {
    if (values == null) {
      // The order is width, height, rotation, left, right, top and bottom margin, then visible as
      // 1 or 0. cssClass plays no part in equality or hashing.
      values = new int[8];
      values[0] = width;
      values[1] = height;
      values[2] = rotation;
      values[3] = marginLeft;
      values[4] = marginRight;
      values[5] = marginTop;
      values[6] = marginBottom;
      values[7] = visible ? 1 : 0;
    }
    return values;
  }

  /** Returns the width. */
  public int getWidth() {
    return width;
  }

  /** Returns the height. */
  public int getHeight() {
    return height;
  }

  /** Returns the rotation. */
  public int getRotation() {
    return rotation;
  }

  /** Returns the marginLeft. */
  public int getMarginLeft() {
    return marginLeft;
  }

  /** Returns the marginRight. */
  public int getMarginRight() {
    return marginRight;
  }

  /** Returns the marginTop. */
  public int getMarginTop() {
    return marginTop;
  }

  /** Returns the marginBottom. */
  public int getMarginBottom() {
    return marginBottom;
  }

  /** Returns the cssClass. */
  public String getCssClass() {
    return cssClass;
  }

  /** Sets the css class name */
  public void setCssClass(String clazz) {
    this.cssClass = clazz;
  }

  /** Returns the visibility */
  public boolean isVisible() {
    return visible;
  }

}
