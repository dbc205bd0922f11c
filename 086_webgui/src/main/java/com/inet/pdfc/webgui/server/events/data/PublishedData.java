package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * Event payload carrying only the published flag. It has no setter, so the flag is fixed at
 * construction.
 */
@JsonData
public class PublishedData {

  private boolean published;

  private PublishedData() {
    // constructor for JSON deserialization
  }

  /**
   * @param published the published state
   */
  public PublishedData( boolean published )
  {
    this.published = published;
  }

  /**
   * @return the published
   */
  public boolean isPublished()
  {
    return published;
  }

}
