// Stand-in for the platform's class com.inet.setupwizard.api.StepExecutionException (the maker's platform is not served by any registry).
package com.inet.setupwizard.api;

/**
 * A setup step failed.
 */
public class StepExecutionException extends Exception {

    /**
     * @param message the message
     * @param cause the cause
     */
    public StepExecutionException( String message, Throwable cause ) {
        super( message, cause );
    }

    /**
     * @param cause the cause
     */
    public StepExecutionException( Throwable cause ) {
        super( cause );
    }
}
