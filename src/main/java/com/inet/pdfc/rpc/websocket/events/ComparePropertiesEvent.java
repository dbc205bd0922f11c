/*
 * Sets the ComparatorProperties sent by the client on the connection's compare checklist. handle
 * casts the payload and calls process, which writes the session id to the debug log and then
 * passes the properties on.
 */
package com.inet.pdfc.rpc.websocket.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.generator.ComparatorProperties;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;

import java.io.IOException;

import jakarta.websocket.Session;

/**
 * Compare properties event.
 */
public class ComparePropertiesEvent extends CompareChecklistEvent<ComparatorProperties> {

    /**
     * Creates a new instance of {@link ComparePropertiesEvent}
     */
    public ComparePropertiesEvent() {
    }


    public void process( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                         ComparatorProperties data ) throws IOException {
        if( PDFCRPCServerPlugin.LOGGER.isDebug() ) {
            Session session = connection.getSession();
            PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": ComparePropertiesEvent" );
        }
        // There is no try block: an exception from getCompareChecklist or setComparatorProperties
        // reaches the caller of handle and does not become an error event as it does in the
        // sibling handlers.
        getCompareChecklist( connection ).setComparatorProperties( data );
    }


    @Override
    public EventCommand getCommand() {
        return EventCommand.COMPARE_PROPERTIES;
    }


    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                        Object data ) throws IOException {
        // A payload of another type fails this cast with ClassCastException.
        process( eventHandler, connection, (ComparatorProperties)data );
    }

}
