package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.pdfc.plugin.persistence.ComparePersistence;

/**
 * Event payload carrying the published flag, and the publication mode with its description. It has
 * no setter, so the values are fixed at construction.
 */
@JsonData
public class PublishedData {

  private boolean published;

  private ComparePersistence.PUBLICATION_MODE publishing;

  private String publishingLabel;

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
   * @param publishing the publication mode
   * @param publishingLabel the description of the publication
   */
  public PublishedData( ComparePersistence.PUBLICATION_MODE publishing, String publishingLabel )
  {
    this( publishing != ComparePersistence.PUBLICATION_MODE.none );
    this.publishing = publishing;
    this.publishingLabel = publishingLabel;
  }

  /**
   * @return the published
   */
  public boolean isPublished()
  {
    return published;
  }

}
