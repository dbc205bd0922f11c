package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import java.awt.geom.AffineTransform;

import com.inet.pdfc.plugin.docxparser.view.LayoutContext;
import com.inet.pdfc.plugin.docxparser.view.RenderCanvas;

/**
 * Base for laid-out elements. Each of x and y can be set only once and afterwards changes only
 * through move. Size, ascent and drawing come from subclasses.
 */
public abstract class PositionedElement {
  private boolean hasX = false;

  private boolean hasY = false;

  private double x;

  private double y;

  private double baseline;

  /**
   * Sets the baseline, the y-position of the text.
   * 
   * @param newBaseline the new y-position of the text
   */
  public void setBaseline(double newBaseline) {
    baseline = newBaseline;
  }

  /**
   * Returns the current y-position of this PositionedElement.
   * 
   * @return the current y
   */
  public double getY() {
    return y;
  }

  /**
   * Sets the y-position of this PositionedElement.
   * <p>
   * Can only be called once - if called more than once, throws an {@link IllegalStateException}.
   * 
   * @param newY the new y
   */
  public void setY(double newY) {
    // The flag, not the value, marks y as placed, so setY(0) also counts as placed and any later
    // call throws.
    if (!hasY) {
      y = newY;
      hasY = true;
    } else {
      throw new IllegalStateException("Repositioning of a " + getClass().getSimpleName() + " is not allowed");
    }
  }

  /**
   * Returns the current x-position of this PositionedElement.
   * 
   * @return the current x
   */
  public double getX() {
    return x;
  }

  /**
   * Sets the x-position of this PositionedElement.
   * <p>
   * Can only be called once - if called more than once, throws an {@link IllegalStateException}.
   * 
   * @param newX the new x
   */
  public void setX(double newX) {
    if (!hasX) {
      x = newX;
      hasX = true;
    } else {
      throw new IllegalStateException("Repositioning of a " + getClass().getSimpleName() + " is not allowed");
    }
  }

  /**
   * Moves this {@link PositionedElement} by the given amount on x- and y-axis.
   * <p>
   * Only allowed if both {@link PositionedElement#setX(double)} as well as
   * {@link PositionedElement#setY(double)} has been called.
   * <p>
   * Throws an {@link IllegalStateException} if either hasn't been called yet.
   * 
   * @param dx the distance to move horizontally
   * @param dy the distance to move vertically
   */
  public void move(double dx, double dy) {
    // Both checks run before anything changes, so a failed move leaves x and y untouched. The
    // message tells which coordinate is still missing.
    if (!hasX) {
      throw new IllegalStateException("Cannot move an element that has no X-position yet");
    }
    if (!hasY) {
      throw new IllegalStateException("Cannot move an element that has no Y-position yet");
    }
    x += dx;
    y += dy;
  }

  public abstract double getWidth();

  public abstract double getHeight();

  /**
   * get the ascent of the element
   * 
   * @return the ascent of the element
   */
  public abstract double getAscent();

  public abstract void draw(RenderCanvas g, AffineTransform parent, LayoutContext ctx, long changeId);

}
