/*
 * Handles the "connect" websocket event, which ties a browser connection, identified by its
 * polling ID, to a comparison and sends it the comparison's first full state. When a user session
 * is present, it first makes sure the registry holds a user observer for that polling ID that
 * belongs to the same user. If the request carries no GUID, a new comparison persistence is
 * created. A creation failure, or a persistence that is still missing, removes the polling ID from
 * the registry and ends with a status event. Otherwise a comparison observer is registered and
 * InitialDataSender pushes the state through the pusher that registration returns.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.events.data.ConnectData;
import com.inet.pdfc.webgui.server.websocket.PollingObserverRegistry;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.util.Objects;

/**
 * Handles the connect events
 */
public class ConnectEvent extends CompareEvent<ConnectData> {

    private final PollingObserverRegistry registry;

    /**
     * Create event handler for connecting when a frontend websocket connects
     *
     * @param registry the registry for websockets
     */
    public ConnectEvent( PollingObserverRegistry registry ) {
        this.registry = registry;
    }

    @Override
    public String getEventName() {
        return "connect";
    }

    @Override
    public void handleEvent( WebSocketEventHandler connectionEPM, final WebsocketConnection connection,
                        final UserSession userSession, ComparePersistence persistence, ConnectData data )
            throws IOException {
        String pollingID = connection.getPollingID();
        // Add a comparison observer for the user of this connection, replacing one registered for another user
        if( userSession != null ) {
            UserPersistenceManager pmanager = ServerPluginManager.getInstance().getSingleInstance( UserPersistenceManager.class );
            UserEventObserver observer = registry.getPollingListener( pollingID );
            // An observer left by a different user on the same polling ID is unregistered from the
            // user manager and dropped, so a fresh one is created below. For the same user the
            // existing observer is reused, so no second observer is added.
            if( observer != null && !Objects.equals( userSession.getUserID(), observer.getUserID() ) ) {
                pmanager.removeObserver( observer.getUserID(), observer );
                observer = null;
            }
            if( observer == null ) {
                observer = new UserEventObserver( userSession.getUserID(), pollingID );
                pmanager.addObserver( userSession.getUserID(), observer );
                registry.addPollingListener( pollingID, observer );
            }
        }

        if( data.getGuid() == null ) { // is a new comparison
            GUID pdfcID = GUID.generateNew(); // create an id
            PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
            try {
                // init and store into the persistence
                persistence = persistenceFactory.createPersistence( pdfcID, userSession, null );
                persistence.notifyUserAccess( userSession, null );
            } catch( QuotaExceededException e ) {
                // the quota of the user is exceeded
                registry.remove( pollingID );
                // Each failure path sends exactly one status event and returns without registering
                // a comparison observer.
                new InitialDataSender( persistence, connection ).sendQuotaExceeded();
                return;
            } catch( IllegalStateException t ) {
                // the comparison could not be created
                registry.remove( pollingID );
                new InitialDataSender( persistence, connection ).sendNoOwnerPermission();
                return;
            }
        }
        if( persistence == null ) {
            registry.remove( pollingID );
            new InitialDataSender( persistence, connection ).sendNotFound();
            return;
        }

        // The observer is registered before sending because sendInitialData locks on and buffers
        // through this pusher while it builds the snapshot.
        ComparisonEventPusher comparisonEventPusher = registry.addComparisonObserver( pollingID, persistence );
        InitialDataSender initialDataSender = new InitialDataSender( persistence, connection );
        initialDataSender.sendInitialData( comparisonEventPusher );
    }
}
