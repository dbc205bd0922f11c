/*
 * Holds the comparison id of a web socket event as text and turns it back into a GUID on demand.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Base of the data of the comparison web socket events: the id of the comparison the event is for.
 */
@JsonData
public abstract class AbstractData
{
  private String guid;

  /**
   * @param guid the id of the comparison or null
   */
  protected AbstractData( GUID guid )
  {
    this.guid = guid == null ? null : guid.toString();
  }

  /**
   * @return the id of the comparison, null if the event has none
   * @throws IllegalArgumentException if the sent id is no GUID
   */
  public GUID getGuid()
  {
    // An empty string counts as no id, the same as null.
    return guid == null || guid.isEmpty() ? null : GUID.valueOf( guid );
  }
}
