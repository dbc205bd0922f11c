package com.inet.config;

import java.util.prefs.Preferences;

/**
 * Encapsulates security constraints for reading/writing system or user
 * preferences.
 */
interface PreferenceProvider
{

    /**
     * Get the preferences node for this provider.
     *
     * @param scope the scope, must be 1 (system preferences) or 2 (user preferences)
     * @return the preferences node
     * @throws SecurityException if the preferences cannot be accessed.
     */
    Preferences getPreferences( int scope ) throws SecurityException;

    /**
     * Check if this provider grants read-access to the given scope.
     *
     * @param scope the scope
     * @return true if access is granted
     */
    boolean canRead( int scope );

    /**
     * Check if this provider grants write-access to the given scope.
     *
     * @param scope the scope
     * @return true if access is granted
     */
    boolean canWrite( int scope );
}
