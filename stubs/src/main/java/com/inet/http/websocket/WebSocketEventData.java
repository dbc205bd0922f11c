// Stand-in for the platform's class com.inet.http.websocket.WebSocketEventData (the maker's platform is not served by any registry).
package com.inet.http.websocket;

import com.inet.annotations.JsonData;

/**
 * An event for a client: its name and data, sent as JSON <code>{"event":name,"data":data}</code>.
 */
@JsonData
public class WebSocketEventData {

    private final String event;

    private final Object data;

    /**
     * @param event the name of the event
     * @param data the data, written as JSON
     */
    public WebSocketEventData( String event, Object data ) {
        this.event = event;
        this.data = data;
    }

    /**
     * @return the name of the event
     */
    String getEvent() {
        return event;
    }

    /**
     * @return the data
     */
    Object getData() {
        return data;
    }
}
