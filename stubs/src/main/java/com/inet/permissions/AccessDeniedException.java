// Stand-in for the platform's class com.inet.permissions.AccessDeniedException (the maker's platform is not served by any registry).
package com.inet.permissions;

import com.inet.error.ErrorCode;

/**
 * The current user lacks a permission.
 */
public class AccessDeniedException extends SecurityException {

    /**
     * Access is denied without a message.
     */
    public AccessDeniedException() {
        super();
    }

    /**
     * @param message the message
     */
    public AccessDeniedException( String message ) {
        super( message );
    }

    /**
     * @param missing the permission the current user lacks
     */
    public AccessDeniedException( Permission missing ) {
        super( "Missing permission: " + missing.name() );
    }

    /**
     * @param message the message
     * @param code the error code; the stand-in keeps the message only
     */
    public AccessDeniedException( String message, ErrorCode code ) {
        super( message );
    }
}
