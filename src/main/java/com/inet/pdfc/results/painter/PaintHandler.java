package com.inet.pdfc.results.painter;

import java.awt.Graphics2D;

/**
 * Performs custom drawing on top of a page.
 */
public interface PaintHandler {

  /**
   * Called to indicate that the results of the handler should be highlighted.
   *
   * @param enabled {@code true} or {@code false} if highlighting should be enabled (or disabled if previously enabled)
   */
  public void setHighlighted(boolean enabled);

  /**
   * Notifies the handler that the zoom level has changed.
   *
   * @param side left side or not
   * @param zoom the new zoom level
   * @param topmost the topmost position in the current document
   */
  public void updateZoom(boolean side, double zoom, int topmost);

  /**
   * Paints the overlay of the page corresponding to the given side.
   *
   * @param g2 the graphics output
   * @param left {@code true} for the left side, {@code false} for right side in comparison
   * @param zoom the current zoom level
   * @param pageOffset2 the offset of the page
   * @param topmost the topmost position in the current document
   */
  public void paintOverlay(Graphics2D g2, boolean left, double zoom, int pageOffset2, int topmost);
}
