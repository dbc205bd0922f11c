/*
 * On the "mycomparisons.connect" event, registers the connection with the comparison socket hub
 * under its polling ID. The user ID and the current thread's client locale and time zone are
 * registered with it. No comparison or event data is used.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.events.data.ConnectData;
import com.inet.pdfc.webgui.server.websocket.ComparisonSocketHub;

import java.io.IOException;

/**
 * Handling when frontend side watches his comparisons
 */
public class MyComparisonsConnectEvent extends CompareEvent<ConnectData> {

    @Override
    public void handleEvent( WebSocketEventHandler connectionEPM, WebsocketConnection connection,
                        UserSession userSession, ComparePersistence persistence, ConnectData data )
                                                                                                                throws IOException {
        // The user ID is read from the session with no null check, so this event expects a user
        // session. Locale and time zone come from thread-bound client state.
        ComparisonSocketHub.getInstance().register( connection.getPollingID(), userSession.getUserID(),
                                                  ClientLocale.getThreadLocale(),
                                                  ClientTimezone.getTimeZone() );
    }

    @Override
    public String getEventName() {
        return "mycomparisons.connect";
    }
}
