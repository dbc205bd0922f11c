// Stand-in for the platform's class com.inet.authentication.AccessForbiddenException (the maker's platform is not served by any registry).
package com.inet.authentication;

/**
 * The user who is signed in may not access a resource (HTTP 403).
 */
public class AccessForbiddenException extends SecurityException {

    /**
     * Creates the exception without message.
     */
    public AccessForbiddenException() {
        super();
    }

    /**
     * @param message the message
     */
    public AccessForbiddenException( String message ) {
        super( message );
    }
}
