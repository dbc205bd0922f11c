// Stand-in for the platform's class com.inet.logging.StaticLogger (the maker's platform is not served by any registry).
package com.inet.logging;

import javax.annotation.Nonnull;

/**
 * A logger with a level of its own that the configuration of the logging does not change. Subclasses can write the
 * messages elsewhere by overriding {@link #log(LogLevel, String, Object)}.
 */
public class StaticLogger extends AbstractLogger {

    /**
     * @param name the name of the logger
     */
    public StaticLogger( @Nonnull String name ) {
        super( name );
    }

    @Override
    protected void log( LogLevel level, Object msg ) {
        if( level.getValue() <= getLogLevel() ) {
            log( level, "[" + level + "] ", msg );
        }
    }

    /**
     * Writes a message whose level is enabled.
     *
     * @param level the level
     * @param prefix the text before the message
     * @param message the message
     */
    protected void log( LogLevel level, String prefix, Object message ) {
        LogManager.log( getName(), level, message );
    }
}
