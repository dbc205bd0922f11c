/*
 * Adds nothing to the inherited comparison id; its only constructor is private and sets no id.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * Data of a connect event: the comparison to connect to, none for a new comparison.
 */
@JsonData
public class ConnectData extends AbstractData
{
  private ConnectData()
  {
    super( null );
  }
}
