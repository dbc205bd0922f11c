/*
 * Names the page whose text changed by document side, true for the first document, and by page
 * index, both fixed at construction.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * Tells the client that the text of a page has changed.
 */
@JsonData
public class TextDataChange
{
  private boolean first;

  private int pageIndex;

  /**
   * @param first true for the first document
   * @param pageIndex the index of the page
   */
  public TextDataChange( boolean first, int pageIndex )
  {
    this.first = first;
    this.pageIndex = pageIndex;
  }
}
