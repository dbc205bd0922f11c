/*
 * Handles the "connect" websocket event. For a logged-in user it first makes sure the connection's
 * polling ID has a user observer belonging to that user. It then either creates a new comparison
 * under a fresh GUID or uses the one that CompareEvent.execute resolved. Last, it connects the
 * polling ID to that persistence and sends the initial data. Quota, owner-permission and not-found
 * failures are reported through CompareEventSender and end the handling.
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
import com.inet.pdfc.webgui.server.websocket.ConnectionRegistry;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.util.Objects;

/**
 * A {@code ConnectEvent} is a {@code WebsocketEvent} that connects a websocket to the given comparison. If the data contains no
 * comparison ID a new persistence is created.
 */
public class ConnectEvent extends CompareEvent<ConnectData> {

    /**
     * Registry keyed by polling ID that holds each websocket's user observer and its persistence
     * connection.
     */
    private final ConnectionRegistry connections;

    public ConnectEvent(ConnectionRegistry connections) {
        this.connections = connections;
    }

    @Override
    public String getEventName() {
        return "connect";
    }

    @Override
    public void handleEvent( WebSocketEventHandler handler, WebsocketConnection connection, UserSession session, ComparePersistence persistence, ConnectData data ) throws IOException
    {
        // Observers are kept only for logged-in users; anonymous connections go straight to
        // resolving the comparison.
        if( session != null )
        {
            ServerPluginManager pluginManager = ServerPluginManager.getInstance();
            UserPersistenceManager persistenceManager = pluginManager.getSingleInstance( UserPersistenceManager.class );

            UserObserver observer = connections.getObserver( connection.getPollingID() );
            // A polling ID whose stored observer belongs to a different user must not keep getting
            // that user's notifications. The old observer is unregistered here, and a new one is
            // built below.
            if( observer != null && !Objects.equals( session.getUserID(), observer.getUserID() ) )
            {
                persistenceManager.removeObserver( observer.getUserID(), observer );
                observer = null;
            }
            if( observer == null )
            {
                observer = new UserObserver( session.getUserID(), connection.getPollingID() );
                persistenceManager.addObserver( session.getUserID(), observer );
                connections.registerObserver( connection.getPollingID(), observer );
            }
        }

        // A frame without a GUID asks for a new comparison. Since execute only looks up a
        // persistence when a GUID is given, the parameter is null here and is replaced by the
        // created one.
        if( data.getGuid() == null )
        {
            GUID guid = GUID.generateNew();
            ServerPluginManager pluginManager = ServerPluginManager.getInstance();

            PersistenceFactory persistenceFactory = pluginManager.getSingleInstance( PersistenceFactory.class );
            try
            {
                persistence = persistenceFactory.createPersistence( guid, session, null );
                persistence.notifyUserAccess( session, null );
            }
            catch( QuotaExceededException e )
            {
                // createPersistence threw before assigning, so persistence still holds the value
                // passed in.
                new CompareEventSender( persistence, connection ).sendQuotaExceeded();
                return;
            }
            catch( IllegalStateException e )
            {
                // An IllegalStateException from creating the persistence or notifying access is
                // reported as missing owner permission.
                new CompareEventSender( persistence, connection ).sendNoOwnerPermission();
                return;
            }
        }

        // This is reached when a GUID was sent but no comparison was resolved for it.
        if( persistence == null )
        {
            new CompareEventSender( persistence, connection ).sendNotFound();
            return;
        }

        // Connecting returns the forwarder for this polling ID and persistence, which is handed on
        // with the initial data.
        PersistenceEventForwarder watcher = connections.connect( connection.getPollingID(), persistence );
        new CompareEventSender( persistence, connection ).sendInitialData( watcher );

    }

}
