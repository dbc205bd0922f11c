/*
 * Answers the "lazydiffs" websocket event by looking up the comparison pusher registered for the
 * connection's polling ID and having it send its next batch of differences. The persistence and
 * event data are not read. The pusher exists only after a connect has registered a comparison
 * observer for the same polling ID.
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
 * Handling to send to ui the diffs of a comparison
 */
public class LazyDiffsEvent extends CompareEvent<ConnectData> {

    private final PollingObserverRegistry registry;

    /**
     * Create handler for sending page diffs to ui
     *
     * @param registry the registry for websockets
     */
    public LazyDiffsEvent( PollingObserverRegistry registry ) {
        this.registry = registry;
    }

    @Override
    public String getEventName() {
        return "lazydiffs";
    }

    @Override
    public void handleEvent( WebSocketEventHandler connectionEPM, final WebsocketConnection connection,
                        final UserSession userSession, ComparePersistence persistence, ConnectData data )
                                                                                                         throws IOException {
        ComparisonEventPusher pusher = registry.getPusher( connection.getPollingID()

        );
        // Without a registered pusher for this polling ID, the request is ignored and nothing is
        // sent back.
        if( pusher != null ) {
            pusher.sendNextDiffBatch();
        }
    }
}
