// Stand-in for the platform's class com.inet.http.websocket.WebSocketEventHandler (the maker's platform is not served by any
// registry). The web server of the host deploys its endpoint at "/websocket" on the jakarta websocket support of Jetty.
// A client sends an event as text message with the JSON {"event":name,"data":data}, or as binary message that starts
// with the name of the event and a line break, followed by the data. The registered WebSocketEvent with this name
// handles it for the user that opened the connection; an exception is answered with the event "error".
package com.inet.http.websocket;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpSession;
import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.HandshakeResponse;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;
import jakarta.websocket.server.HandshakeRequest;
import jakarta.websocket.server.ServerEndpointConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Holds the websocket connections, passes the events of the clients to the registered {@link WebSocketEvent}s and
 * sends events to the clients.
 */
public class WebSocketEventHandler {

    /** The path of the websocket endpoint. */
    public static final String PATH = "/websocket";

    private static final WebSocketEventHandler INSTANCE = new WebSocketEventHandler();

    private static final String USER = "com.inet.http.websocket.user";

    private static final String HTTP_SESSION = "com.inet.http.websocket.httpsession";

    private final Map<String, WebsocketConnection> connections = new ConcurrentHashMap<>();

    private final List<WebSocketConnectionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * @return the instance
     */
    public static WebSocketEventHandler getInstance() {
        return INSTANCE;
    }

    /**
     * @param listener told when a connection opens and closes
     */
    public void addConnectionListener( WebSocketConnectionListener listener ) {
        listeners.add( listener );
    }

    /**
     * @param pollingID the ID of a connection
     * @return the open connection or null
     */
    @Nullable
    public WebsocketConnection getConnection( String pollingID ) {
        return connections.get( pollingID );
    }

    /**
     * Sends an event to a connection. The data is made for the user and in the locale of the connection; if there
     * is no open connection with the ID, nothing is made or sent.
     *
     * @param pollingID the ID of the connection
     * @param data makes the event, null for none
     */
    public void sendEvent( String pollingID, Supplier<WebSocketEventData> data ) {
        WebsocketConnection connection = connections.get( pollingID );
        if( connection == null ) {
            return;
        }
        try {
            WebSocketEventData event = connection.call( data::get );
            if( event != null ) {
                connection.sendEvent( event.getEvent(), event.getData() );
            }
        } catch( RuntimeException ex ) {
            throw ex;
        } catch( Exception ex ) {
            throw new IllegalStateException( ex );
        }
    }

    /**
     * Creates the configuration of the endpoint that the web server deploys. The handshake takes the user from the
     * authorization header of the request, else from the HTTP session, and the locale from the accepted languages.
     *
     * @param users the user of the value of an authorization header, null if it names none
     * @param sessionUser the name of the attribute of the HTTP session that holds the user
     * @return the configuration
     */
    public ServerEndpointConfig createEndpointConfig( Function<String, GUID> users, String sessionUser ) {
        return ServerEndpointConfig.Builder.create( SocketEndpoint.class, PATH ).configurator( new ServerEndpointConfig.Configurator() {
            @Override
            public void modifyHandshake( ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response ) {
                HttpSession session = (HttpSession)request.getHttpSession();
                List<String> authorization = request.getHeaders().get( "Authorization" );
                GUID user = authorization != null && !authorization.isEmpty() ? users.apply( authorization.get( 0 ) ) : null;
                if( user == null && session != null ) {
                    user = (GUID)session.getAttribute( sessionUser );
                }
                List<String> languages = request.getHeaders().get( "Accept-Language" );
                Locale locale = languages == null || languages.isEmpty() ? Locale.getDefault()
                                : Locale.forLanguageTag( languages.get( 0 ).split( "[,;]" )[0].trim() );
                config.getUserProperties().put( USER, user );
                config.getUserProperties().put( Locale.class.getName(), locale );
                config.getUserProperties().put( HTTP_SESSION, session );
            }
        } ).build();
    }

    /**
     * A new connection.
     */
    private void opened( Session session, EndpointConfig config ) {
        Map<String, Object> properties = config.getUserProperties();
        Locale locale = (Locale)properties.get( Locale.class.getName() );
        session.getUserProperties().put( Locale.class.getName(), locale );
        WebsocketConnection connection = new WebsocketConnection( session, (GUID)properties.get( USER ), locale, (HttpSession)properties.get( HTTP_SESSION ) );
        session.setMaxTextMessageBufferSize( 64 << 20 );
        session.addMessageHandler( String.class, text -> {
            Map<?, ?> message = new Json().fromJson( text, Map.class );
            handle( connection, (String)message.get( "event" ), message.get( "data" ), null );
        } );
        session.addMessageHandler( InputStream.class, (MessageHandler.Whole<InputStream>)in -> {
            ByteArrayOutputStream name = new ByteArrayOutputStream();
            try {
                for( int c = in.read(); c >= 0 && c != '\n'; c = in.read() ) {
                    name.write( c );
                }
                handle( connection, name.toString( StandardCharsets.UTF_8 ), null, in );
            } catch( IOException ex ) {
                LogManager.getApplicationLogger().error( ex );
            }
        } );
        connections.put( connection.getPollingID(), connection );
        listeners.forEach( listener -> listener.connectionOpened( connection.getPollingID() ) );
    }

    /**
     * Passes an event to its handler.
     *
     * @param connection the connection
     * @param name the name of the event
     * @param data the data of a text message
     * @param stream the data of a binary message, null for a text message
     */
    private void handle( WebsocketConnection connection, String name, Object data, @Nullable InputStream stream ) {
        for( WebSocketEvent<?> event : ServerPluginManager.getInstance().get( WebSocketEvent.class ) ) {
            if( event.getEventName().equals( name ) ) {
                try {
                    connection.call( () -> {
                        event.handle( this, connection, input( event.getInputType(), data, stream ) );
                        return null;
                    } );
                } catch( Throwable th ) {
                    LogManager.getApplicationLogger().error( th );
                    connection.sendEvent( "error", StringFunctions.getUserFriendlyErrorMessage( th ) );
                }
                return;
            }
        }
        LogManager.getApplicationLogger().warn( "Unknown websocket event '" + name + "'" );
    }

    /**
     * @return the data as the type of the event
     */
    private static Object input( Class<?> type, Object data, @Nullable InputStream stream ) throws IOException {
        if( stream != null ) {
            if( type.isAssignableFrom( InputStream.class ) ) {
                return stream;
            }
            return new Json().fromJson( new String( stream.readAllBytes(), StandardCharsets.UTF_8 ), type );
        }
        if( data == null || type.isInstance( data ) ) {
            return data;
        }
        Json json = new Json();
        return json.fromJson( json.toJson( data ), type );
    }

    /**
     * A closed connection.
     */
    private void closed( Session session ) {
        WebsocketConnection connection = connections.get( session.getId() );
        if( connection != null ) {
            listeners.forEach( listener -> listener.connectionClosed( session.getId() ) );
            connections.remove( session.getId() );
        }
    }

    /**
     * The endpoint of the websocket connections.
     */
    public static class SocketEndpoint extends Endpoint {

        @Override
        public void onOpen( Session session, EndpointConfig config ) {
            INSTANCE.opened( session, config );
        }

        @Override
        public void onClose( Session session, CloseReason closeReason ) {
            INSTANCE.closed( session );
        }

        @Override
        public void onError( Session session, Throwable th ) {
            LogManager.getApplicationLogger().debug( th );
        }
    }
}
