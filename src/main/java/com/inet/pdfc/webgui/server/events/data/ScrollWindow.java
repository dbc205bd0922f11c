/*
 * Describes one scroll window as three rectangles, one for each column, plus a gap flag for each
 * column. The flags start false and are set afterwards, one column at a time, through setIsGap.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.pdfc.results.painter.ScrollController.Column;

/**
 * The parts of the first, the second and the info column that are shown together while scrolling.
 */
@JsonData
public class ScrollWindow
{
  private PageDiffRectangle first;

  private PageDiffRectangle second;

  private PageDiffRectangle info;

  private boolean firstGap;

  private boolean secondGap;

  private boolean infoGap;

  /**
   * @param first the part of the first column
   * @param second the part of the second column
   * @param info the part of the info column
   */
  public ScrollWindow( PageDiffRectangle first, PageDiffRectangle second, PageDiffRectangle info )
  {
    this.first = first;
    this.second = second;
    this.info = info;
  }

  /**
   * @param column the column
   * @param gap true if the column has a gap in this window
   */
  public void setIsGap( Column column, boolean gap )
  {
    // Any column other than first and second, such as info, takes the default branch and sets
    // infoGap.
    switch( column )
    {
      case first:
        firstGap = gap;
        break;
      case second:
        secondGap = gap;
        break;
      default:
        infoGap = gap;
    }
  }
}
