/*
 * Holds one protocol message as a command name plus a payload and converts it to and from JSON
 * with the Json library. The command is kept as its name string, so a message with a name this
 * side lacks still parses, and getCommand maps it to UNKNOWN.
 */
package com.inet.pdfc.rpc.model;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;

/**
 * One message of the websocket RPC protocol: a command and its payload, as JSON <code>{"event":name,"data":payload}</code>.
 */
@JsonData
public class JSONEvent {

    /**
     * Holds the exact enum constant name, case included; the lower-case constant error is written
     * as "error".
     */
    private String event;

    private Object data;

    /**
     * For the JSON parser.
     */
    private JSONEvent() {
    }

    /**
     * @param command the command
     * @param payload the payload, can be null
     */
    public JSONEvent( EventCommand command, Object payload ) {
        event = command.name();
        data = payload;
    }

    /**
     * @param command the command
     * @param payload the payload, can be null
     * @return the JSON of the message
     */
    public static String toJSON( EventCommand command, Object payload ) {
        return new JSONEvent( command, payload ).getJSON();
    }

    /**
     * @param json the JSON of a message
     * @return the message
     */
    public static JSONEvent fromJSON( String json ) {
        return new Json().fromJson( json, JSONEvent.class );
    }

    /**
     * @return the command, UNKNOWN for a name this side does not know
     */
    public EventCommand getCommand() {
        // Searches the constants one by one; a missing or null event also ends in UNKNOWN.
        for( EventCommand command : EventCommand.values() ) {
            if( command.name().equals( event ) ) {
                return command;
            }
        }
        return EventCommand.UNKNOWN;
    }

    /**
     * @return the payload: a String, a Number, a Boolean, a Map or a List
     */
    public Object getPayload() {
        return data;
    }

    /**
     * @return the JSON of the message
     */
    public String getJSON() {
        return new Json().toJson( this );
    }
}
