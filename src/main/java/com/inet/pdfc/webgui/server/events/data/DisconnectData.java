/*
 * Holds what a client reports when it disconnects: only whether it had a search running, which
 * reads false unless it is filled in.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * Data of a disconnect event.
 */
@JsonData
public class DisconnectData extends AbstractData
{
  private boolean searchActive;

  private DisconnectData()
  {
    super( null );
  }

  /**
   * @return true if the client had a search running
   */
  public boolean isSearchActive()
  {
    return searchActive;
  }
}
