/*
 * Handles the "disconnect" websocket event by undoing what connect set up for the polling ID: the
 * comparison observer, the user's access state, the notifier entry and the my-comparisons hub
 * entry. The observer and access steps run only when a comparison is present. The notifier and hub
 * are cleared in every case.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.webgui.server.events.data.DisconnectData;
import com.inet.pdfc.webgui.server.websocket.PollingObserverRegistry;
import com.inet.pdfc.webgui.server.websocket.ComparisonSocketHub;

import java.io.IOException;

/**
 * Handling when a websocket disconnected
 */
public class DisconnectEvent extends CompareEvent<DisconnectData> {

    private final PollingObserverRegistry registry;

    /**
     * Create event when a frontend websocket disconnects
     *
     * @param registry the registry for websockets
     */
    public DisconnectEvent( PollingObserverRegistry registry ) {
        this.registry = registry;
    }

    @Override
    public String getEventName() {
        return "disconnect";
    }

    @Override
    public void handleEvent( WebSocketEventHandler connectionEPM, WebsocketConnection connection,
                        UserSession userSession, ComparePersistence persistence, DisconnectData data )
            throws IOException {
        if( persistence != null ) {
            registry.removeComparisonObserver( connection.getPollingID(), persistence );

            if( userSession != null ) {
                // Records the user as disconnected from this comparison; connections without a
                // user session skip this.
                persistence.notifyUserAccess( userSession, UserState.DISCONNECTED );
            }
        }
        // The frontend's search flag from the event data is passed on to the notifier along with
        // the connection.
        ComparisonNotifier.disconnect( connection, data.isSearchActive() );
        ComparisonSocketHub.getInstance().unregister( connection.getPollingID() );
    }

    /**
     * Returning false declares that this event requires no permission.
     */
    @Override
    protected boolean requiresPermission() {
        return false;
    }
}
