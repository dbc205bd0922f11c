/*
 * Builds a lookup key from an x/y offset and an ElementStyle. The style's full values count in
 * hashing and equality only when its rotation is nonzero; otherwise keys with equal offsets match
 * whatever their size or margins. Getters pass through to the style, and the stored CSS class does
 * not affect equality.
 */
package com.inet.report.html2;

/**
 * Specifies the lookup key for elements.
 */
public class ElementKey {

  private int offsetX, offsetY;
  private int hash;
  private String cssClass;
  private ElementStyle style;

  public ElementKey(int offsetX, int offsetY, ElementStyle style) {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.style = style;
  }

  @Override
  public int hashCode() {
    // Caches the result in hash. For rotation 0 at offsets (10, 20) it is 59*20+10 = 1190, and a
    // computed value of zero is recomputed on each call.
    if (hash == 0) {
      if (style.getRotation() != 0) {
        hash = style.hashCode();
      }
      hash = 59 * hash + offsetY;
      hash = 59 * hash + offsetX;
    }
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof ElementKey)) {
      return false;
    }
    ElementKey other = (ElementKey) obj;
    if (other.offsetX != offsetX) {
      return false;
    }
    if (other.offsetY != offsetY) {
      return false;
    }

    // Rotation 0 ends the comparison here, matching hashCode, which also leaves the style out
    // then.
    int rotation = style.getRotation();
    if (rotation != other.style.getRotation()) {
      return false;
    }
    if (rotation == 0) {
      return true;
    }
    return style.equals(other.style);
  }

  public void setCssClass(String col) {
    this.cssClass = col;
  }

  /** Returns the cssClass */
  public String getCssClass() {
    return this.cssClass;
  }

  public int getOffsetX() {
    return offsetX;
  }

  public int getOffsetY() {
    return offsetY;
  }

  public int getRotation() {
    return style.getRotation();
  }

  public int getWidth() {
    return style.getWidth();
  }

  public int getHeight() {
    return style.getHeight();
  }

  public int getMarginLeft() {
    return style.getMarginLeft();
  }

  public int getMarginTop() {
    return style.getMarginTop();
  }

  public int getMarginRight() {
    return style.getMarginRight();
  }

  public int getMarginBottom() {
    return style.getMarginBottom();
  }

}
