// Stand-in for the platform's interface com.inet.config.PreferencesProvider (the maker's platform is not served by any registry).
package com.inet.config;

import java.util.prefs.Preferences;

/**
 * Gives the preferences in which the configurations of a scope are stored, and the access to them.
 */
public interface PreferencesProvider {

    /**
     * @param scope the scope
     * @return true if the scope can be read
     */
    boolean isReadable( int scope );

    /**
     * @param scope the scope
     * @return true if the scope can be written
     */
    boolean isWriteable( int scope );

    /**
     * @param scope the scope
     * @return the root of the preferences of the scope
     * @throws SecurityException if the scope can not be read
     */
    Preferences getRootForScope( int scope ) throws SecurityException;
}
