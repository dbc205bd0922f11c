/*
 * Carries no values of its own, so only the arrival of the ping matters; the private constructor
 * keeps other classes from creating it with new.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * Data of the ping that tells the server that the client still uses the comparison.
 */
@JsonData
public class SessionPingData extends AbstractData
{
  private SessionPingData()
  {
    super( null );
  }
}
