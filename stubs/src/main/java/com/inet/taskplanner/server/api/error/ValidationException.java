// Stand-in for the platform's class com.inet.taskplanner.server.api.error.ValidationException (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.error;

import java.util.Arrays;
import java.util.List;

/**
 * The settings of a job or an action are not valid.
 */
public class ValidationException extends Exception {

    /**
     * @param errors the descriptions of the problems
     */
    public ValidationException( List<String> errors ) {
        super( String.join( "\n", errors ) );
    }

    /**
     * @param errors the descriptions of the problems
     */
    public ValidationException( String... errors ) {
        this( Arrays.asList( errors ) );
    }
}
