/*
 * Registers under the event name "usersessionaccess" for the client's periodic session ping. Its
 * handleEvent body is empty, so the received SessionPingData, session and persistence are not used
 * here.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.events.data.SessionPingData;

import java.io.IOException;

/**
 * Event that is send by the clients interval to notify the server that the session is still in use
 *
 */
public class SessionPingHandler extends CompareEvent<SessionPingData> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEventName() {
        // This name is matched against the incoming event, not any payload field.
        return "usersessionaccess";
    }


    /** {@inheritDoc} */
    @Override
    public void handleEvent( WebSocketEventHandler eventHandler, WebsocketConnection connection, UserSession session,
                             ComparePersistence persistence, SessionPingData data ) throws IOException {

    }
}
