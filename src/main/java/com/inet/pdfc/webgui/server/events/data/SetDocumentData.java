package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Data to describe a new document.
 */
@JsonData
public class SetDocumentData extends AbstractData
{
  private String url;
  private boolean first;
  private GUID profileId;

  /**
   * This is the only constructor and it passes a null id. No code in this class assigns url, first
   * or profileId.
   */
  @SuppressWarnings("unused")
  private SetDocumentData()
  {
    super( null );
  }

  /**
   * @return the url of the new document.
   */
  public String getUrl() {
    return url;
  }
  
  /**
   * @return the selected profile
   */
  public GUID getProfileId() {
    return profileId;
  }

  /**
   * @return <code>true</code> if it is the first document.
   */
  public boolean isFirst() {
    return first;
  }
}
