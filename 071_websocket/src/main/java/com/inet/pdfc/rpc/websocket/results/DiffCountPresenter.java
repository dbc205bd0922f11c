package com.inet.pdfc.rpc.websocket.results;

import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import jakarta.websocket.CloseReason;

/**
 * A presenter that reports the number of differences to the web socket connection
 */
public class DiffCountPresenter extends BasePresenter {

    /**
     * Receives both the result count and error events.
     */
    private WebsocketConnection connection;

    public String getExtensionName() {
        return "Presenter_DiffCount";
    }


    /**
     * Creates a new instance of {@link DiffCountPresenter}
     *
     * @param connection the {@link WebsocketConnection}
     */
    public DiffCountPresenter( WebsocketConnection connection ) {
        this.connection = connection;
    }


    @Override
    public void onComparisonDone() throws Exception {
        // Sends the model's difference count, with the false argument passed as it stands.
        connection.sendEvent( EventCommand.SEND_RESULT.name(), getModel().getDifferencesCount( false ) );
    }


    /**
     * The error event is sent before the session is closed, so the client gets the message first.
     * An IOException from either step is only logged.
     */
    @Override
    public void onError( ExceptionData error, boolean interrupted, ERROR_SOURCE source ) {
        try {
            connection.sendEvent( EventCommand.error.name(), error.getMessage() );
            // The close reason text has the form "errorClass: message".
            connection.getSession().close( new CloseReason( CloseReason.CloseCodes.UNEXPECTED_CONDITION, limitCloseReason( error.getErrorClass() + ": " + error.getMessage() ) ) );
        } catch( IOException e ) {
            PDFCRPCServerPlugin.LOGGER.error( e );
        }
    }


    /**
     * Shortens the given text to at most 123 UTF-8 bytes, the limit for a WebSocket close reason.
     *
     * @param reason the text
     * @return the text, shortened at a code point boundary if needed
     */
    private static String limitCloseReason( String reason ) {
        // Every char takes at least one UTF-8 byte, so no prefix longer than 123 chars fits. The
        // search starts at 123 chars, one less if that would split a surrogate pair.
        int end = reason.length();
        if( end > 123 ) {
            end = 123;
            if( Character.isHighSurrogate( reason.charAt( end - 1 ) ) && Character.isLowSurrogate( reason.charAt( end ) ) ) {
                end--;
            }
        }
        while( reason.substring( 0, end ).getBytes( StandardCharsets.UTF_8 ).length > 123 ) {
            end = reason.offsetByCodePoints( end, -1 );
        }
        return reason.substring( 0, end );
    }


    @Override
    public BasePresenter spawn( boolean spawnWithParent ) {
        // Returns this instance, so every spawned presenter reports to the same connection.
        return this;
    }

}
