/*
 * Carries the new title of a comparison, which getTitle returns as it is, null included.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * Data of a changed comparison title.
 */
@JsonData
public class TitleChangedData extends AbstractData
{
  private String title;

  private TitleChangedData()
  {
    super( null );
  }

  /**
   * @return the new title, may be null
   */
  public String getTitle()
  {
    return title;
  }
}
