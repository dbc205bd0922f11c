/*
 * Handles the "subscribe" web socket event. For an existing comparison, it registers the
 * connection as an observer of that comparison and links it with ComparisonNotifier so that text
 * searches work, without sending initial data. The registry is passed in once and used for every
 * event.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.events.data.ConnectData;
import com.inet.pdfc.webgui.server.websocket.PollingObserverRegistry;

import java.io.IOException;

/**
 * Subscribes a connection to the events of a comparison that the client already shows, for example after its web
 * socket was connected again. Unlike the connect event it sends no initial data.
 */
public class ComparisonSubscribeEvent extends CompareEvent<ConnectData> {

    private final PollingObserverRegistry registry;

    /**
     * Create the event handler
     *
     * @param registry the registry for websockets
     */
    public ComparisonSubscribeEvent( PollingObserverRegistry registry ) {
        this.registry = registry;
    }

    @Override
    public String getEventName() {
        return "subscribe";
    }

    @Override
    public void handleEvent( WebSocketEventHandler connectionEPM, WebsocketConnection connection, UserSession userSession,
                             ComparePersistence persistence, ConnectData data ) throws IOException {
        if( persistence == null ) {
            // A missing comparison is answered with a not-found message instead of a subscription.
            new InitialDataSender( null, connection ).sendNotFound();
            return;
        }
        // the events of the comparison are sent from now on
        registry.addComparisonObserver( connection.getPollingID(), persistence ).flushBuffer();
        // Registering with ComparisonNotifier lets later "search" events of this connection find
        // the comparison.
        ComparisonNotifier.connect( connection, persistence.getGUID() );
    }
}
