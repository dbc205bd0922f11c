/*
 * Records a document name sent by the client on the connection's compare checklist. handle casts
 * the payload to String and calls process, which writes the session id to the debug log first.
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
 * Pdf expected event.
 */
public class PdfExpectedEvent extends CompareChecklistEvent<String> {

    /**
     * Creates a new instance of {@link PdfExpectedEvent}
     */
    public PdfExpectedEvent() {
    }


    public void process( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                         String data ) throws IOException {
        if( PDFCRPCServerPlugin.LOGGER.isDebug() ) {
            Session session = connection.getSession();
            PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": PdfExpectedEvent" );
        }
        try {
            // The boolean selects the first document when getCommand returns PDF_EXPECTED, which
            // this class returns. A subclass that overrides getCommand to return another command
            // would set the second document's name instead.
            getCompareChecklist( connection ).setDocumentName( data, getCommand() == EventCommand.PDF_EXPECTED );
        } catch( Throwable e ) {
            // Any Throwable is logged at error level, the session id line first and then the
            // exception, and is reported to the client as an error event; an IOException from that
            // send propagates.
            final Session session = connection.getSession();
            PDFCRPCServerPlugin.LOGGER.error( "Session " + session.getId() + ": " );
            PDFCRPCServerPlugin.LOGGER.error( e );
            connection.sendEvent( EventCommand.error.name(), StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
    }


    @Override
    public EventCommand getCommand() {
        return EventCommand.PDF_EXPECTED;
    }


    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                        Object data ) throws IOException {
        process( eventHandler, connection, (String)data );
    }


}
