/*
 * On the "mycomparisons.disconnect" event, removes the connection from the comparison hub by its
 * polling ID. This is the same key the connect event registers it under, and the payload, session
 * and persistence are not read.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.events.data.ConnectData;
import com.inet.pdfc.webgui.server.websocket.ComparisonWebsocketHub;

import java.io.IOException;

public class MyComparisonsDisconnectEvent extends CompareEvent<ConnectData> {

  @Override
  public void handleEvent( WebSocketEventHandler handler, WebsocketConnection connection, UserSession session,
                           ComparePersistence persistence, ConnectData data )
      throws IOException {
    ComparisonWebsocketHub.getInstance().removeConnection( connection.getPollingID() );
  }

  @Override
  public String getEventName() {
    return "mycomparisons.disconnect";
  }

}
