// Stand-in for the platform's enum com.inet.logging.LogLevel (the maker's platform is not served by any registry).
package com.inet.logging;

/**
 * The levels of log messages. A message is written if its value is at most the level of its logger, so
 * STATUS messages are always written.
 */
public enum LogLevel {
    STATUS( 0 ), FATAL( Logger2.FATAL ), ERROR( Logger2.ERROR ), WARN( Logger2.WARN ), INFO( Logger2.INFO ), DEBUG( Logger2.DEBUG ), TRACE( 5 );

    private final int value;

    private LogLevel( int value ) {
        this.value = value;
    }

    /**
     * @return the numeric level as used by {@link Logger2#setLogLevel(int)}
     */
    public int getValue() {
        return value;
    }
}
