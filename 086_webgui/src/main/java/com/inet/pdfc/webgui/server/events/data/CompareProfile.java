/*
 * Holds one comparison profile for the client: its scope, id, name, description, owner user ID,
 * and the editable and global flags. The constructor sets every value and there are no setters;
 * only name and global have getters.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class CompareProfile {

  private int scope;

  private String id;

  private String name;

  private String description;

  private GUID userID;

  private boolean editable;

  private boolean global;

  public CompareProfile( int scope, String id, String name, String description, GUID userID, boolean editable, boolean global )
  {
    this.scope = scope;
    this.id = id;
    this.name = name;
    this.description = description;
    this.userID = userID;
    this.editable = editable;
    this.global = global;
  }

  /**
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  public boolean isGlobal() {
    return global;
  }
}
