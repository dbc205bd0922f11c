// Stand-in for the platform's class com.inet.http.websocket.WebSocketEvent (the maker's platform is not served by any registry).
package com.inet.http.websocket;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * An event that a client sends over the websocket, registered as extension. The data of the event is read as the type
 * argument INPUT: from the JSON of a text message, or as stream of the rest of a binary message.
 *
 * @param <INPUT> the type of the data
 */
public abstract class WebSocketEvent<INPUT> {

    /**
     * @return the name of the event
     */
    public abstract String getEventName();

    /**
     * Handles the event, for the user and in the locale of the connection.
     *
     * @param handler the event handler
     * @param connection the connection that sent the event
     * @param data the data of the event as INPUT, can be null
     * @throws IOException if the answer can not be sent
     */
    public abstract void handle( WebSocketEventHandler handler, WebsocketConnection connection, Object data ) throws IOException;

    /**
     * @return the class of the data, the type argument INPUT as the subclasses give it
     */
    Class<?> getInputType() {
        Map<TypeVariable<?>, Type> arguments = new HashMap<>();
        for( Class<?> type = getClass(); type != WebSocketEvent.class; type = type.getSuperclass() ) {
            if( type.getGenericSuperclass() instanceof ParameterizedType ) {
                ParameterizedType superType = (ParameterizedType)type.getGenericSuperclass();
                TypeVariable<?>[] variables = ((Class<?>)superType.getRawType()).getTypeParameters();
                for( int i = 0; i < variables.length; i++ ) {
                    Type argument = superType.getActualTypeArguments()[i];
                    arguments.put( variables[i], arguments.getOrDefault( argument, argument ) );
                }
            }
        }
        Type input = arguments.getOrDefault( WebSocketEvent.class.getTypeParameters()[0], Object.class );
        if( input instanceof ParameterizedType ) {
            input = ((ParameterizedType)input).getRawType();
        } else if( input instanceof TypeVariable ) {
            input = ((TypeVariable<?>)input).getBounds()[0];
        }
        return input instanceof Class ? (Class<?>)input : Object.class;
    }
}
