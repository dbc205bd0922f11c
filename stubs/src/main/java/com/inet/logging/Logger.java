// Stand-in for the platform's logger type com.inet.logging.Logger (the maker's platform is not served by any registry).
package com.inet.logging;

/**
 * A named logger. The loggers of {@link LogManager} implement it.
 */
public interface Logger extends Logger2 {

    /**
     * Logs a warning with its cause.
     *
     * @param msg the message
     * @param cause the cause
     */
    default void warn( Object msg, Throwable cause ) {
        warn( msg );
        warn( cause );
    }

    /**
     * Logs an error with its cause.
     *
     * @param msg the message
     * @param cause the cause
     */
    default void error( Object msg, Throwable cause ) {
        error( msg );
        error( cause );
    }

    /**
     * Logs a debug message with its cause.
     *
     * @param msg the message
     * @param cause the cause
     */
    default void debug( Object msg, Throwable cause ) {
        debug( msg );
        debug( cause );
    }
}
