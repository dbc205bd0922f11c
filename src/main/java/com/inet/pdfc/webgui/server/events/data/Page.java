package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * A page in a single document
 */
@JsonData
public class Page
{

  private boolean first;

  private int index;

  private int indexOrig;

  private int width;

  private int height;

  private int absoluteOffset;

  private boolean isCollapsed;

  /**
   * Constructor for JSON
   */
  private Page()
  {
    // for json
  }

  /**
   * All values are stored unchanged. first tells which document the page belongs to and is the
   * only value read back, through isFirst.
   */
  public Page( boolean first, int index, int indexOrig, int width, int height, int absoluteOffset, boolean isCollapsed )
  {
    this.first = first;
    this.index = index;
    this.indexOrig = indexOrig;
    this.width = width;
    this.height = height;
    this.absoluteOffset = absoluteOffset;
    this.isCollapsed = isCollapsed;
  }

  /**
   * @return {@code true} if it belongs to the first document
   */
  public boolean isFirst()
  {
    return first;
  }
}
