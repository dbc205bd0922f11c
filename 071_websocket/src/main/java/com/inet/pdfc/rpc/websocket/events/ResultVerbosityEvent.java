/*
 * Applies a ResultVerbosity sent by the client to the comparison session of the connection. handle
 * casts the payload and delegates to process, which writes the session id to the debug log and
 * then sets the verbosity. A failure is logged and reported back over the same connection as an
 * error event instead of being thrown.
 */
package com.inet.pdfc.rpc.websocket.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.model.ResultVerbosity;

import java.io.IOException;

import javax.annotation.Nonnull;
import jakarta.websocket.Session;

/**
 * Result verbosity event.
 */
public class ResultVerbosityEvent extends BaseEvent<ResultVerbosity> {

    /**
     * Creates a new instance of {@link ResultVerbosityEvent}
     */
    public ResultVerbosityEvent() {
    }


    public void process( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                         ResultVerbosity data ) throws IOException {
        if( PDFCRPCServerPlugin.LOGGER.isDebug() ) {
            Session session = connection.getSession();
            PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": ResultVerbosityEvent" );
        }
        // Throwable is caught, so even errors become an error event with a user-friendly message;
        // an IOException raised by that sendEvent still propagates.
        try {
            getCompareSession( connection ).setResultVerbosity( data );
        } catch( Throwable e ) {
            PDFCRPCServerPlugin.LOGGER.error( e );
            connection.sendEvent( EventCommand.error.name(), StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
    }


    @Override
    @Nonnull
    protected EventCommand getCommand() {
        return EventCommand.RESULT_VERBOSITY;
    }


    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                        Object data ) throws IOException {
        // The cast sits outside the try block in process, so a payload of the wrong type escapes
        // as ClassCastException rather than as an error event.
        process( eventHandler, connection, (ResultVerbosity)data );
    }


}
