/*
 * Tells the client which user owns a comparison, by id, and whether that owner is the user who
 * receives the message.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The owner of a comparison.
 */
@JsonData
public class OwnerData
{
  private GUID id;

  private boolean currentUser;

  /**
   * @param id the id of the owner
   * @param currentUser true if the current user is the owner
   */
  public OwnerData( GUID id, boolean currentUser )
  {
    this.id = id;
    this.currentUser = currentUser;
  }
}
