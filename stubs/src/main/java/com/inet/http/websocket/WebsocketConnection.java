// Stand-in for the platform's class com.inet.http.websocket.WebsocketConnection (the maker's platform is not served by any registry).
package com.inet.http.websocket;

import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import jakarta.servlet.http.HttpSession;
import jakarta.websocket.Session;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

/**
 * A websocket connection of a client, with the user and the locale of the request that opened it.
 */
public class WebsocketConnection {

    private final Session session;

    private final GUID user;

    private final Locale locale;

    private final HttpSession httpSession;

    /**
     * @param session the websocket session
     * @param user the user that opened the connection, null for a guest
     * @param locale the locale of the client
     * @param httpSession the HTTP session of the client, can be null
     */
    WebsocketConnection( Session session, @Nullable GUID user, Locale locale, @Nullable HttpSession httpSession ) {
        this.session = session;
        this.user = user;
        this.locale = locale;
        this.httpSession = httpSession;
    }

    /**
     * @return the websocket session
     */
    public Session getSession() {
        return session;
    }

    /**
     * @return the ID of the connection
     */
    public String getPollingID() {
        return session.getId();
    }

    /**
     * @return the HTTP session of the client or null
     */
    @Nullable
    public HttpSession getHttpSession() {
        return httpSession;
    }

    /**
     * Sends an event as binary message with the JSON <code>{"event":name,"data":data}</code>. An event for a closed
     * connection is dropped.
     *
     * @param event the name of the event
     * @param data the data, written as JSON
     */
    public void sendEvent( String event, @Nullable Object data ) {
        byte[] json = new Json().toJson( new WebSocketEventData( event, data ) ).getBytes( StandardCharsets.UTF_8 );
        try {
            synchronized( this ) {
                session.getBasicRemote().sendBinary( ByteBuffer.wrap( json ) );
            }
        } catch( IOException | IllegalStateException ex ) {
            LogManager.getApplicationLogger().warn( "The event '" + event + "' can not be sent to the websocket " + getPollingID() + ": " + ex );
        }
    }

    /**
     * Runs code for the user and in the locale of this connection.
     *
     * @param code the code
     * @param <T> the type of the result
     * @return the result
     * @throws Exception if the code fails
     */
    <T> T call( Callable<T> code ) throws Exception {
        Locale previous = ClientLocale.getThreadLocale();
        ClientLocale.setThreadLocale( locale );
        try( UserAccountScope scope = UserAccountScope.create( user ) ) {
            return code.call();
        } finally {
            ClientLocale.setThreadLocale( previous );
        }
    }
}
