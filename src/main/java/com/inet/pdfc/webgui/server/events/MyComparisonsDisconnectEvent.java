/*
 * Handles "mycomparisons.disconnect" by removing the connection's polling ID from the comparison
 * socket hub. This is the key that "mycomparisons.connect" registered under. The general
 * disconnect event performs the same removal, so either path clears the entry.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.events.data.ConnectData;
import com.inet.pdfc.webgui.server.websocket.ComparisonSocketHub;

import java.io.IOException;

/**
 * Handling when frontend side disconnected from my comparisons
 */
public class MyComparisonsDisconnectEvent extends CompareEvent<ConnectData> {

    @Override
    public void handleEvent( WebSocketEventHandler connectionEPM, WebsocketConnection connection, UserSession userSession,
                        ComparePersistence persistence, ConnectData data ) throws IOException {
        ComparisonSocketHub.getInstance().unregister( connection.getPollingID() );
    }

    @Override
    public String getEventName() {
        return "mycomparisons.disconnect";
    }
}
