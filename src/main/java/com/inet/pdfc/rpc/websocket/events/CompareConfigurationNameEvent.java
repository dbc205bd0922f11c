/*
 * Sets the profile name of the connection's compare checklist from a String sent by the client.
 * handle casts the payload and forwards it to process, which writes the session id to the debug
 * log before the update.
 */
package com.inet.pdfc.rpc.websocket.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;

import java.io.IOException;

import jakarta.websocket.Session;

/**
 * Compare configuration name event.
 */
public class CompareConfigurationNameEvent extends CompareChecklistEvent<String> {

    /**
     * Creates a new instance of {@link CompareConfigurationNameEvent}
     */
    public CompareConfigurationNameEvent() {
    }


    public void process( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                         String data ) throws IOException {
        if( PDFCRPCServerPlugin.LOGGER.isDebug() ) {
            Session session = connection.getSession();
            PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": CompareConfigurationNameEvent" );
        }
        // Any Throwable from getCompareChecklist or setProfileName is sent to the client as an
        // error event with a user-friendly message instead of being thrown or logged; an
        // IOException from that send propagates.
        try {
            getCompareChecklist( connection ).setProfileName( data );
        } catch( Throwable e ) {
            connection.sendEvent( EventCommand.error.name(), StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
    }


    @Override
    public EventCommand getCommand() {
        return EventCommand.COMPARE_CONFIGURATION_NAME;
    }


    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                        Object data ) throws IOException {
        // A non-String payload throws ClassCastException here, outside the try block in process.
        process( eventHandler, connection, (String)data );
    }

}
