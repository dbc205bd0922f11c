/*
 * Receives the binary content of a document to compare and stores it through the connection's
 * compare checklist. handle casts the payload to InputStream and calls process. process passes
 * saveDocument the stream, a flag saying whether this is the first document, and the connection
 * itself.
 */
package com.inet.pdfc.rpc.websocket.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;

import java.io.IOException;
import java.io.InputStream;

import jakarta.websocket.Session;

/**
 * Pdf expected data event.
 */
public class PdfExpectedDataEvent extends CompareChecklistEvent<InputStream> {

    /**
     * Creates a new instance of {@link PdfExpectedDataEvent}
     */
    public PdfExpectedDataEvent() {
    }


    public void process( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                         InputStream data ) throws IOException {
        if( PDFCRPCServerPlugin.LOGGER.isDebug() ) {
            Session session = connection.getSession();
            PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": PdfExpectedDataEvent, " + ( getCommand() == EventCommand.PDF_EXPECTED_DATA ? "first" : "second" ) );
        }
        try {
            // The flag is true exactly when getCommand returns PDF_EXPECTED_DATA, as it does in
            // this class; a subclass that overrides getCommand with another command stores the
            // second document instead. The same test chooses "first" or "second" in the debug line
            // above.
            getCompareChecklist( connection ).saveDocument( data, getCommand() == EventCommand.PDF_EXPECTED_DATA, connection );
        } catch( Throwable e ) {
            // A failure is logged with its exception and sent to the client as an error event with
            // a user-friendly message; an IOException from that send propagates.
            final Session session = connection.getSession();
            PDFCRPCServerPlugin.LOGGER.debug( "Session " + session.getId() + ": " );
            PDFCRPCServerPlugin.LOGGER.error( e );
            connection.sendEvent( EventCommand.error.name(), StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
    }


    @Override
    public EventCommand getCommand() {
        return EventCommand.PDF_EXPECTED_DATA;
    }


    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                        Object data ) throws IOException {
        process( eventHandler, connection, (InputStream)data );
    }


}
