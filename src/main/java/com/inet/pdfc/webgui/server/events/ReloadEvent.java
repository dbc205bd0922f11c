/*
 * Answers a client's "reload" event by finding the pusher registered under the connection's
 * polling ID and re-sending each kind of data the client requested. A request for differences
 * resends the page diffs, and a request for overlays resends the initial page state.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.events.data.ReloadData;
import com.inet.pdfc.webgui.server.websocket.PollingObserverRegistry;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A {@link com.inet.http.websocket.WebSocketEvent} listener for reloading event data.
 */
public class ReloadEvent extends CompareEvent<ReloadData>
{
    @Nonnull
    private final PollingObserverRegistry sessionRegistry;

    /**
     * Create a new instance of the reload event.
     * 
     * @param sessionRegistry the session registry to obtain the pusher
     */
    public ReloadEvent( @Nonnull PollingObserverRegistry sessionRegistry )
    {
        this.sessionRegistry = sessionRegistry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEventName()
    {
        return "reload";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent( WebSocketEventHandler eventHandler, WebsocketConnection connection, UserSession userSession,
                                 ComparePersistence persistence, ReloadData data ) throws IOException
    {
        // The lookup uses the connection's polling ID, so the reload only reaches the client that
        // asked for it.
        ComparisonEventPusher pusher = sessionRegistry.getPusher( connection.getPollingID() );
        // A client with no registered pusher gets no reply, and no error is raised.
        if( pusher == null )
        {
            // no pusher registered for this client
            return;
        }
        // Types are handled in list order. A duplicate type pushes its data again, and a type with
        // no case below is skipped.
        for( ReloadData.RELOAD_TYPE t : data.getToReload() )
        {
            switch( t )
            {
                case differences:
                    pusher.sendPageDiffs();
                    break;
                case overlays:
                    pusher.sendInitialPageState();
                    break;
            }
        }
    }

}
