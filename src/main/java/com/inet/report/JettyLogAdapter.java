/*
 * Passes Jetty's logger calls on to one shared product logger named "Jetty", checking the level
 * before any message is built, so calls for levels that are off do no formatting. getLogger
 * returns this same instance for every name, so all Jetty components share one level. Messages
 * with {} placeholders are filled in by format.
 */
package com.inet.report;

import com.inet.logging.LogManager;
import com.inet.logging.Logger2;

import java.net.SocketTimeoutException;

import org.eclipse.jetty.util.log.Logger;

/**
 * Maps Jetty logging to the logging system of the product.
 */
public class JettyLogAdapter implements Logger {

    /**
     * The main logger
     */
    static final Logger2 log = LogManager.getLogger( "Jetty" );//NONNLS

    @Override
    public void debug( String msg, Throwable th ) {
        // A debug call whose throwable is a SocketTimeoutException is dropped entirely, message
        // included.
        if( log.isDebug() ) {
            // ignore debug for timeout
            if( !(th instanceof SocketTimeoutException) ) {
                if( msg != null ) {
                    log.debug( msg );
                }
                if( th != null ) {
                    log.debug( th );
                }
            }
        }
    }

    @Override
    public void debug( String msg, Object... args ) {
        if( log.isDebug() ) {
            log.debug( format( msg, args ) );
        }
    }

    @Override
    public void debug( String msg, long value ) {
        if( log.isDebug() ) {
            log.debug( format( msg, Long.valueOf( value ) ) );
        }
    }

    @Override
    public Logger getLogger( String name ) {
        // The name is ignored and this instance is returned, so all Jetty loggers share one level
        // setting.
        return this;
    }

    @Override
    public void info( String msg, Object... args ) {
        if( log.isInfo() ) {
            log.info( format( msg, args ) );
        }
    }

    @Override
    public boolean isDebugEnabled() {
        return log.isDebug();
    }

    @Override
    public void setDebugEnabled( boolean enabled ) {
        // set debug log level or reset it.
        int level = enabled ? 4 : 1;
        log.setLogLevel( level );

        // The JVM-wide system property "debug" is set as well, so the log level and the property
        // change together.
        System.setProperty( "debug", enabled ? "true" : "false" );//NONNLS
    }

    @Override
    public void warn( String msg, Throwable th ) {
        // The message is logged as a warning and the throwable as an error, each checked against
        // its own level, so either can appear without the other.
        if( msg != null && log.isWarning() ) {
            log.warn( msg );
        }

        if( th != null && log.isError() ) {
            log.error( th );
        }
    }

    @Override
    public void warn( String msg, Object... args ) {
        if( log.isWarning() ) {
            log.warn( format( msg, args ) );
        }
    }

    /**
     * Format contents for logging.
     * Replaces each {} placeholder with the next non null argument.
     *
     * @param format string
     * @param arguments to add to the format.
     * @return result string
     */
    private static String format( String format, Object... arguments ) {
        // A null format gives the text "null" and ignores the arguments.
        if( format == null ) {
            return "null";
        }
        // The search starts at -2 so the first indexOf begins at 0, and each later one begins
        // after the previous placeholder. A null argument still uses up its placeholder, which
        // stays as "{}": format("a {} b {}", null, 5) gives "a {} b 5".
        int idx = -2;
        for( int i = 0; i < arguments.length; i++ ) {
            idx = format.indexOf( "{}", idx + 2 );//NONNLS
            if( arguments[i] != null && idx >= 0 ) {
                format = format.substring( 0, idx ) + arguments[i] + format.substring( idx + 2 );
            }
        }
        return format;
    }

    @Override
    public void debug( Throwable th ) {
        if( log.isDebug() ) {
            log.debug( th );
        }
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public void ignore( Throwable th ) {
        // Ignored throwables are still logged, but only at debug level.
        if( log.isDebug() ) {
            log.debug( th );
        }
    }

    @Override
    public void info( Throwable th ) {
        if( log.isInfo() ) {
            log.info( th );
        }
    }

    @Override
    public void info( String msg, Throwable th ) {
        if( msg != null && log.isInfo() ) {
            log.info( msg );
        }
        // Both message and throwable are logged at info level, each only when it is not null.
        if( th != null && log.isInfo() ) {
            log.info( th );
        }
    }

    @Override
    public void warn( Throwable th ) {
        if( log.isWarning() ) {
            log.warn( th );
        }
    }
}
