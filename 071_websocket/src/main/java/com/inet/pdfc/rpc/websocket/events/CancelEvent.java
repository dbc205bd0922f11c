/*
 * Handles the cancel command from a WebSocket client: after the session id is written to the debug
 * log, the comparison session bound to the connection is told to cancel. handle is the generic
 * entry point; it only casts the payload and passes it to process.
 */
package com.inet.pdfc.rpc.websocket.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.model.ResultVerbosity;

import java.io.IOException;

import javax.annotation.Nonnull;
import jakarta.websocket.Session;

/**
 * Cancel event.
 */
public class CancelEvent extends BaseEvent<ResultVerbosity> {

    /**
     * Creates a new instance of {@link CancelEvent}
     */
    public CancelEvent() {
    }


    /**
     * The payload is not read here. An exception from getCompareSession or cancel is not caught
     * and reaches the caller of handle.
     */
    public void process( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                         ResultVerbosity data ) throws IOException {
        if( PDFCRPCServerPlugin.LOGGER.isDebug() ) {
            Session session = connection.getSession();
            PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": CancelEvent" );
        }
        getCompareSession( connection ).cancel();
    }


    @Override
    @Nonnull
    protected EventCommand getCommand() {
        return EventCommand.CANCEL;
    }


    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                        Object data ) throws IOException {
        // A payload that is not a ResultVerbosity throws ClassCastException before process runs;
        // null passes the cast.
        process( eventHandler, connection, (ResultVerbosity)data );
    }


}
