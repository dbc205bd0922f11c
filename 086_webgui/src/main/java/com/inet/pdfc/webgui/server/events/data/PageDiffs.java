/*
 * Holds the difference groups and scroll windows sent for a comparison's pages, plus a count of
 * cropped differences. The lists are stored as given and read back through getters.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

@JsonData
public class PageDiffs {

  private ArrayList<DiffGroup> pageDiffGroups;

  private ArrayList<ScrollWindow> scrollWindows;

  /**
   * Stays -1 only when the object is built by the private constructor; the public constructor
   * overwrites it.
   */
  private int croppedDifferences = -1;

  private PageDiffs() {
    // constructor for JSON deserialization
  }

  public PageDiffs( ArrayList<DiffGroup> pageDiffGroups, ArrayList<ScrollWindow> scrollWindows, int croppedDifferences ) {
    this.pageDiffGroups = pageDiffGroups;
    this.scrollWindows = scrollWindows;
    this.croppedDifferences = croppedDifferences;
  }

  public ArrayList<ScrollWindow> getScrollWindows()
  {
    return scrollWindows;
  }

  /**
   * @return the pageDiffGroups
   */
  public ArrayList<DiffGroup> getPageDiffGroups()
  {
    return pageDiffGroups;
  }

}
