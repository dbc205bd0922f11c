// Stand-in for the platform's class com.inet.error.ErrorCodeHelper (the maker's platform is not served by any registry).
package com.inet.error;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the error codes by number.
 */
public class ErrorCodeHelper {

    private static final Map<Integer, ErrorCode> CODES = new ConcurrentHashMap<>();

    /**
     * Registers the constants of an error code enum.
     *
     * @param type the enum
     */
    public static void register( Class<? extends ErrorCode> type ) {
        ErrorCode[] codes = type.getEnumConstants();
        if( codes != null ) {
            for( ErrorCode code : codes ) {
                CODES.put( Integer.valueOf( code.getErrorCodeNumber() ), code );
            }
        }
    }
}
