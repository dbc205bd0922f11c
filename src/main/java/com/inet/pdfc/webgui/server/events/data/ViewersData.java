/*
 * Wraps the list of sessions that view a comparison; the element type is left open and the list is
 * kept by reference.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * The sessions that view a comparison.
 */
@JsonData
public class ViewersData
{
  private List<?> viewers;

  /**
   * @param viewers the viewers
   */
  public ViewersData( List<?> viewers )
  {
    this.viewers = viewers;
  }
}
