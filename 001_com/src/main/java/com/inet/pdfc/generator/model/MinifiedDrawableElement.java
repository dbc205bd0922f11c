/*
 * Stands in for a drawable element with only its page index, type and bounds, copied at
 * construction, so it stays fixed: the position setters do nothing and getX, getY and getBounds
 * read the stored float rectangle.
 */
package com.inet.pdfc.generator.model;

import com.inet.pdfc.util.RectangleUtils;

import inet.elements.DrawableElement;
import inet.elements.ElementType;
import inet.elements.PagedElement;

import java.awt.geom.Rectangle2D;

public class MinifiedDrawableElement extends DrawableElement {

  private ElementType type = null;
  private Rectangle2D.Float bounds = null;

  private MinifiedDrawableElement() {
    super(0);
  }

  public MinifiedDrawableElement(PagedElement element) {
    super(element.getPageIndex());
    this.type = element.getType();
    // Bounds are kept as a float rectangle, the same form that equals compares below.
    bounds = RectangleUtils.toFloatRectangle(element.getBounds());
  }

  @Override
  public ElementType getType() {
    return type;
  }

  @Override public void setX(double x) {
    // Do not support any changes
  }

  @Override public void setY(double y) {
    // Do not support any changes
  }

  @Override public double getX() {
    return bounds.getX();
  }

  @Override public double getY() {
    return bounds.getY();
  }

  @Override public Rectangle2D getBounds() {
    return bounds;
  }

  /**
   * Every instance reports the same compare hash of 0.
   */
  @Override public int getCompareHash() {
    return 0;
  }

  @Override public String getLabel() {
    return this.getType().name();
  }

  @Override public boolean equals(Object obj) {
    if (!(obj instanceof MinifiedDrawableElement)) {
      return false;
    }
    MinifiedDrawableElement other = (MinifiedDrawableElement) obj;
    // Equality needs the same element type, the same page and equal non-null bounds; two instances
    // that both lack bounds are unequal.
    if (other.type != this.type || other.getPageIndex() != getPageIndex()) {
      return false;
    }
    if (other.bounds == null || this.bounds == null) {
      return false;
    }
    return other.bounds.equals(this.bounds);
  }

  @Override
  public String toString() {
    return "Minified, Page " + getPageIndex() + ", " + getType() + ", " + (bounds != null ? ("" + RectangleUtils.toIntRectangle(bounds)).replace("java.awt.Rectangle", "") : "nobounds");
  }

}
