package com.inet.pdfc.results.painter;

import java.awt.Rectangle;

/**
 * Provides data about the layout of a view
 *
 */
public interface ViewLayout {

  /**
   * Gets the current zoom.
   */
  public double getZoom();

  /**
   * Provides the current document rectangle for the left or right side.
   */
  public OffsetRectangle getPageBounds(boolean leftSide);

  /**
   * Retrieves the offset of the provided page on the left or the right side.
   *
   * @param pageIndex the index of the page
   * @param leftSide {@code true} if the requested page is on the left side, {@code false} if on the right
   * @return the offset of the given page
   */
  public int getPageOffset2(int pageIndex, boolean leftSide);

  /**
   * Sets the currently viewable area.
   *
   * @param viewableArea the area to display
   * @param leftSide the side to use in case of a split screen
   */
  public void setVisibleArea(Rectangle viewableArea, boolean leftSide);

  /**
   * Calculates the page index at the given y-position.
   *
   * @param y the y-location
   * @param leftSide {@code true} if the left side should be used, {@code false} otherwise
   * @param exactMatch {@code true} if the location should match exactly, {@code false} if the
   * closest page above that location should be considered
   * @return the page index
   */
  int findPageIndex(int y, boolean leftSide, boolean exactMatch);

  /**
   * Rectangle with offset into the page document.
   *
   */
  public static class OffsetRectangle extends Rectangle {

    /**
     * This is kept apart from the Rectangle fields. Rectangle's equals, hashCode, translate and
     * setLocation ignore it, so two bounds that differ only in offset compare as equal.
     */
    private int yOffset;

    /**
     * The first four arguments are passed straight to Rectangle. Only yOffset is stored here.
     */
    public OffsetRectangle(int x, int y, int width, int height, int yOffset) {
      super(x, y, width, height);
      this.yOffset = yOffset;
    }

    /**
     * Gets the current page offset.
     *
     * @return the offset
     */
    public int getYOffset() {
      return yOffset;
    }

  }
}
