package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogLevel;

/**
 * A class that translates between configured log level and expected log level form the
 * com.inet.logging.LogConfig
 * 
 */
@InternalApi
public class LogLevelTranslate {

    /**
     * Translates given string into a LogLevel
     * 
     * @param s to translate
     * @return returns the given LogLevel
     */
    public static LogLevel getLogLevel( String s ) {
        // Null and unknown names both fall back to ERROR. "all" and "off" match ignoring case and
        // surrounding spaces.
        if( s == null ) {
            return LogLevel.ERROR;
        }
        s = s.trim();
        if( "all".equals( s.toLowerCase() ) ) {
            return LogLevel.TRACE;
        }
        if( "off".equals( s.toLowerCase() ) ) {
            return LogLevel.STATUS;
        }
        try {
            return LogLevel.valueOf( s.toUpperCase() );
        } catch( IllegalArgumentException e ) {
            return LogLevel.ERROR;
        }
    }
}
