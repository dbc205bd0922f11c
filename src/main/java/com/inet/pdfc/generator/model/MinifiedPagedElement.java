/*
 * Keeps a detached record of an element's page index, label, float bounds and type. Instances are
 * created only through minify, which passes null and already minified elements through unchanged.
 */
package com.inet.pdfc.generator.model;

import com.inet.pdfc.util.RectangleUtils;

import inet.elements.ElementType;
import inet.elements.PagedElement;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;

public class MinifiedPagedElement implements PagedElement, Serializable {

  private int pageIndex;
  private Rectangle2D.Float bounds;
  private ElementType type;
  private String label;

  private MinifiedPagedElement() {
    
  }
  private MinifiedPagedElement(PagedElement el) {
    this.type = el.getType();
    this.label = el.getLabel();
    this.bounds = RectangleUtils.toFloatRectangle(el.getBounds());
    this.pageIndex = el.getPageIndex();
  }

  /**
   * Idempotent, so minifyList can run repeatedly over the same list; e.g. minify(minify(x))
   * returns the first copy.
   */
  public static PagedElement minify(PagedElement element) {
    if (element == null || element instanceof MinifiedPagedElement){
      return element;
    }
    return new MinifiedPagedElement(element);
  }

  @Override
  public int getPageIndex() {
    return pageIndex;
  }

  @Override
  public String getLabel() {
    return label;
  }

  @Override
  public Rectangle2D getBounds() {
    return bounds;
  }

  @Override
  public ElementType getType() {
    return type;
  }

  @Override
  public String toString() {
    return "Minified " + label;
  }

}
