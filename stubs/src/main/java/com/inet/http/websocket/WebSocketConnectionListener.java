// Stand-in for the platform's interface com.inet.http.websocket.WebSocketConnectionListener (the maker's platform is not served by any registry).
package com.inet.http.websocket;

/**
 * Told when a websocket connection opens and closes.
 */
public interface WebSocketConnectionListener {

    /**
     * @param id the polling ID of the new connection
     */
    void connectionOpened( String id );

    /**
     * Called while the connection can still be found by its ID.
     *
     * @param id the polling ID of the closed connection
     */
    void connectionClosed( String id );
}
