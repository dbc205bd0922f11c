// Stand-in for the platform's class com.inet.lib.log.ValidationError (the maker's platform is not served by any registry).
package com.inet.lib.log;

/**
 * A failed validation of a user input.
 */
public class ValidationError {

    private final int level;

    private String message;

    /**
     * @param level the severity
     * @param message the message for the user
     */
    public ValidationError( int level, String message ) {
        this.level = level;
        this.message = message;
    }

    /**
     * @param message the message for the user
     */
    public void setMessage( String message ) {
        this.message = message;
    }
}
