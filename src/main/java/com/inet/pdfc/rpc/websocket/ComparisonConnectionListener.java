/*
 * Acts only when a connection closes: it finds the session through the connection's user
 * properties, where it is kept under CompareChecklistEvent.COMPARE_CHECKLIST_KEY.
 */
package com.inet.pdfc.rpc.websocket;

import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.websocket.events.CompareChecklistEvent;

import java.io.IOException;

/**
 * Releases the {@link ComparisonSession} of a websocket connection, and its comparison, when the connection closes.
 */
public class ComparisonConnectionListener implements WebSocketConnectionListener
{

    @Override
    public void connectionOpened( String id )
    {
        // the session is created with the first event
    }

    @Override
    public void connectionClosed( String id )
    {
        WebsocketConnection connection = WebSocketEventHandler.getInstance().getConnection( id );
        // If the event handler no longer knows the connection, there is nothing to look up or
        // release.
        if( connection == null )
        {
            return;
        }
        Object session = connection.getSession().getUserProperties().get( CompareChecklistEvent.COMPARE_CHECKLIST_KEY );
        // The instanceof check also skips a missing property or a value of another type.
        if( session instanceof ComparisonSession )
        {
            try
            {
                ( (ComparisonSession)session ).disconnect( true );
            }
            catch( IOException e )
            {
                // An IOException is logged and not rethrown, so closing the connection goes on.
                PDFCRPCServerPlugin.LOGGER.error( e );
            }
        }
    }
}
