/*
 * On the "mycomparisons.connect" event, adds the websocket connection to the comparison hub under
 * its polling ID, with the session user and the calling thread's locale and time zone; the payload
 * and persistence are not read.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.events.data.ConnectData;
import com.inet.pdfc.webgui.server.websocket.ComparisonWebsocketHub;

import java.io.IOException;

public class MyComparisonsConnectEvent extends CompareEvent<ConnectData> {

  @Override
  public void handleEvent( WebSocketEventHandler handler, WebsocketConnection connection, UserSession session,
                           ComparePersistence persistence, ConnectData data )
      throws IOException {
    // The polling ID is the key that the disconnect event later uses to remove this entry.
    ComparisonWebsocketHub.getInstance().addConnection( connection.getPollingID(), session.getUserID(), ClientLocale.getThreadLocale(),
                                  ClientTimezone.getTimeZone() );
  }

  @Override
  public String getEventName() {
    return "mycomparisons.connect";
  }

}
