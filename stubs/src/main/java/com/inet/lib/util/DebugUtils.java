// Stand-in for the platform's class com.inet.lib.util.DebugUtils (the maker's platform is not served by any registry).
package com.inet.lib.util;

/**
 * Debug switches.
 */
public class DebugUtils {

    /**
     * If extra checks for developers run. Set with the system property "debug".
     */
    public static final boolean DEBUG = Boolean.getBoolean( "debug" );
}
