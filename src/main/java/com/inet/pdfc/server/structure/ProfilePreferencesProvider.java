/*
 * Answers per-scope access checks and builds preference trees for configuration profiles. Every
 * scope is readable. Scope 1 is writable only with the configuration permission, scope 2 always,
 * and scope 4 and any other value never. Each call to getRootForScope creates a new root node with
 * an empty name.
 */
package com.inet.pdfc.server.structure;

import com.inet.config.PreferencesProvider;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.util.prefs.Preferences;

/**
 * Implementation of the {@link PreferencesProvider} interface supplying PDFC configuration management to the online
 * surface.
 * 
 */
public class ProfilePreferencesProvider implements PreferencesProvider
{
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadable( int scope )
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "fallthrough" )
    @Override
    public boolean isWriteable( int scope )
    {
        switch( scope )
        {
            case 1:
                return SystemPermissionChecker.checkAccess( Permission.valueOf( "configuration" ) );
            case 2:
                return true;
            case 4:
            default:
                return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Preferences getRootForScope( int scope ) throws SecurityException
    {
        // Because a new root is built on every call, profile lookups and their caches are not
        // shared between calls.
        return new ProfilePreferences( null, "", scope );
    }
}
