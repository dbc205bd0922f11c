package com.inet.pdfc.rpc.websocket.results;

import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.rpc.model.EventCommand;

/**
 * An observer used to send comparison errors to a {@link WebsocketConnection}
 *
 */
public class ErrorObserver implements PersistenceObserver {

    private WebsocketConnection connection;


    /**
     * Creates a new instance of {@link ErrorObserver}
     *
     * @param connection the {@link WebsocketConnection}
     */
    public ErrorObserver( WebsocketConnection connection ) {
        this.connection = connection;
    }


    @Override
    public boolean isValid() {
        return true;
    }


    /**
     * Only ERROR events that carry ErrorData are forwarded; all others are ignored.
     */
    @Override
    public <T> void changed( EventType<T> type, T eventData, boolean isPassive ) {
        if( type != EventType.ERROR ) {
            return;
        }
        if( !(eventData instanceof ErrorData) ) {
            return;
        }
        ExceptionData error = ((ErrorData)eventData).getError();
        // Uses the same "class: message" text as DiffCountPresenter's close reason, but the
        // connection is left open.
        connection.sendEvent( EventCommand.error.name(), error.getErrorClass() + ": " + error.getMessage() );
    }
}
