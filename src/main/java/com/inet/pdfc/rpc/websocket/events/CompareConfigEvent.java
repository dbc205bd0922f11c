/*
 * Stores a Properties payload as the profile properties of the connection's compare checklist.
 * handle casts the payload to Properties and hands it to process, which writes the session id to
 * the debug log and updates the checklist.
 */
package com.inet.pdfc.rpc.websocket.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;

import java.io.IOException;
import java.util.Properties;

import jakarta.websocket.Session;

/**
 * Compare configuration event.
 */
public class CompareConfigEvent extends CompareChecklistEvent<Properties> {

    /**
     * Creates a new instance of {@link CompareConfigEvent}
     */
    public CompareConfigEvent() {
        // empty constructor
    }


    public void process( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                         Properties data ) throws IOException {
        if( PDFCRPCServerPlugin.LOGGER.isDebug() ) {
            Session session = connection.getSession();
            PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": CompareConfigEvent" );
        }
        // Any Throwable from the checklist lookup or the update becomes an error event with a
        // user-friendly message; it is not written to the log here. An IOException while sending
        // that event propagates.
        try {
            getCompareChecklist( connection ).setProfileProperties( data );
        } catch( Throwable e ) {
            connection.sendEvent( EventCommand.error.name(), StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
    }


    @Override
    public EventCommand getCommand() {
        return EventCommand.COMPARE_CONFIG;
    }


    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                        Object data ) throws IOException {
        // A payload of another type fails this cast with ClassCastException before the try block
        // in process is reached.
        process( eventHandler, connection, (Properties)data );
    }


}
