/*
 * Handles the "disconnect" websocket event, which skips the login and compare-GUI permission
 * check. It detaches the polling ID from its comparison and marks the session user as DISCONNECTED
 * there. It then notifies PollingNotifier, passing the client's search flag, and removes the
 * connection from the websocket hub.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.webgui.server.events.data.DisconnectData;
import com.inet.pdfc.webgui.server.websocket.ComparisonWebsocketHub;
import com.inet.pdfc.webgui.server.websocket.ConnectionRegistry;

import java.io.IOException;

/**
 * This {@code WebsocketEvent} disconnects a websocket from its persistence.
 */
public class DisconnectEvent extends CompareEvent<DisconnectData> {

    private final ConnectionRegistry connections;

    public DisconnectEvent(ConnectionRegistry connections) {
        this.connections = connections;
    }

    @Override
    public String getEventName() {
        return "disconnect";
    }

    @Override
    protected boolean requiresPermission()
    {
        // Returning false makes execute skip its forbidden checks, so a client that lost its login
        // or permission can still disconnect.
        return false;
    }

    @Override
    public void handleEvent( WebSocketEventHandler handler, WebsocketConnection connection, UserSession session, ComparePersistence persistence, DisconnectData data ) throws IOException
    {
        if( persistence != null )
        {
            connections.disconnect( connection.getPollingID(), persistence );
            if( session != null )
            {
                persistence.notifyUserAccess( session, UserState.DISCONNECTED );
            }
        }
        // These two steps run whether or not a comparison was resolved, so the hub drops the
        // connection either way.
        PollingNotifier.onDisconnect( connection, data.isSearchActive() );
        ComparisonWebsocketHub.getInstance().removeConnection( connection.getPollingID() );
    }

}
