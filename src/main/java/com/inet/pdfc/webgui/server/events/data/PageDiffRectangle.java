/*
 * Holds one page index and two corner points in integer page coordinates, all stored exactly as
 * passed to the constructor; DiffGroup and ScrollWindow use it to describe areas.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * A rectangle on a page, from (x1, y1) to (x2, y2) in page coordinates.
 */
@JsonData
public class PageDiffRectangle
{
  private int page;

  private int x1;

  private int y1;

  private int x2;

  private int y2;

  /**
   * @param page the index of the page
   * @param x1 left
   * @param y1 top
   * @param x2 right
   * @param y2 bottom
   */
  public PageDiffRectangle( int page, int x1, int y1, int x2, int y2 )
  {
    this.page = page;
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }
}
