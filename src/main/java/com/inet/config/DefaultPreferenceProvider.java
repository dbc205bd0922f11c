/*
 * Resolves the preferences node at a fixed path for scope 1 (system root) or scope 2 (user root),
 * and asks ConfigHub for read and write permission before it touches the system tree. For the
 * system scope, an existing node is returned whenever reading is allowed, but a missing node is
 * only created when writing is allowed as well. Every other system outcome, including a logged
 * BackingStoreException, ends in a SecurityException, and any scope other than 1 or 2 is rejected
 * with an IllegalArgumentException.
 */
package com.inet.config;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import com.inet.lib.layout2.PreferencesAccess;
import com.inet.logging.LogManager;

/**
 * Encapsulates security checks for reading/writing system or user preferences.
 * This implementation only grants access to system prefs if they are readable
 * and the config node either exists or may be created.
 */
class DefaultPreferenceProvider implements PreferenceProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Preferences getPreferences( int scope ) throws SecurityException
    {
        final String CC_PREFERENCES = "/com/inet/report/config/cc";
        if( scope == 1 )
        {
            // system preferences
            //check if we can read system prefs first
            if( canRead( scope ) )
            {
                try
                {
                    Preferences root = PreferencesAccess.systemRoot();
                    // nodeExists is checked first so that a caller who may only read never makes
                    // node() create the path.
                    if( root.nodeExists( CC_PREFERENCES ) )
                    {
                        return root.node( CC_PREFERENCES );
                    }
                    if( canWrite( scope ) )
                    {
                        //create the node
                        return root.node( CC_PREFERENCES );
                    }
                }
                catch( BackingStoreException e )
                {
                    //unexpectedly cannot read from system preferences
                    LogManager.getDefaultLogger().error( e );
                }
            }
            // Reached when reading is denied, when the node is missing and writing is denied, or
            // after a BackingStoreException has been logged.
            throw new SecurityException( "cannot read from system prefs" );
        }
        else if( scope == 2 )
        {
            // user preferences
            return PreferencesAccess.userRoot().node( CC_PREFERENCES );
        }
        throw new IllegalArgumentException( "trying to sync to non-persistent scope " + scope );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canRead( int scope )
    {
        return ConfigHub.canRead( scope );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canWrite( int scope )
    {
        return ConfigHub.canWrite( scope );
    }

}
