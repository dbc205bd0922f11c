/*
 * Handles the "titlechanged" event by storing the client-sent title in the comparison's "title"
 * meta property, so a missing title becomes an empty string.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.events.data.TitleChangedData;

import java.io.IOException;

public class TitleChangedHandler extends CompareEvent<TitleChangedData> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEventName() {
        // This is the name this handler is matched on for incoming events.
        return "titlechanged";
    }


    /** {@inheritDoc} */
    @Override
    public void handleEvent( WebSocketEventHandler eventHandler, WebsocketConnection connection, UserSession session,
                             ComparePersistence persistence, TitleChangedData data ) throws IOException {
        // Set it to an empty value, if null was send
        persistence.setMetaProperty( "title", data.getTitle() == null ? "" : data.getTitle() );

    }
}
