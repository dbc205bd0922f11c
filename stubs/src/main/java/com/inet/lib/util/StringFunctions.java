// Stand-in for the platform's class com.inet.lib.util.StringFunctions (the maker's platform is not served by any registry).
package com.inet.lib.util;

/**
 * String helpers.
 */
public class StringFunctions {

    /**
     * @param value the value
     * @return true if the value is null or has no characters
     */
    public static boolean isEmpty( String value ) {
        return value == null || value.isEmpty();
    }
}
