// Stand-in for the platform's class com.inet.http.ClientMessageException (the maker's platform is not served by any registry).
package com.inet.http;

/**
 * An error whose message is meant for the user of the client.
 */
public class ClientMessageException extends RuntimeException {

    /**
     * @param message the message for the user
     */
    public ClientMessageException( String message ) {
        super( message );
    }
}
