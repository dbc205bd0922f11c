// Stand-in for the platform's class com.inet.error.PersistenceException (the maker's platform is not served by any registry).
package com.inet.error;

/**
 * A failure of the persistence.
 */
public class PersistenceException extends RuntimeException {

    /**
     * @param message the message
     * @param cause the cause
     */
    public PersistenceException( String message, Throwable cause ) {
        super( message, cause );
    }
}
