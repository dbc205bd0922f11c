// Stand-in for the platform's class com.inet.config.ConfigurationManagerImplBase (the maker's platform is not served by any registry).
package com.inet.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.Nullable;

/**
 * A manager of configurations of its own, beside the configurations of the application: the configurations are
 * kept per scope and read from the preferences of the provider below the root path.
 */
public abstract class ConfigurationManagerImplBase {

    /** The current configuration, null if none is set. */
    protected Configuration currentConfig;

    private final PreferencesProvider provider;

    private final String rootPath;

    private final Map<Integer, Map<String, Configuration>> scopes = new LinkedHashMap<>();

    /**
     * @param provider the preferences of the scopes
     * @param rootPath the path of the configurations in the preferences
     */
    protected ConfigurationManagerImplBase( PreferencesProvider provider, String rootPath ) {
        this.provider = provider;
        this.rootPath = rootPath;
    }

    /**
     * @param scope the scope
     * @return the configurations of the scope
     */
    public synchronized Configuration[] getAll( int scope ) {
        return scopes.getOrDefault( scope, Map.of() ).values().toArray( new Configuration[0] );
    }

    /**
     * @param scope the scope
     * @param name the name
     * @param config the configuration to keep under the name
     */
    public synchronized void put( int scope, String name, Configuration config ) {
        scopes.computeIfAbsent( scope, s -> new LinkedHashMap<>() ).put( name, config );
    }

    /**
     * @param config the configuration to remove
     */
    public synchronized void delete( Configuration config ) {
        for( Map<String, Configuration> configs : scopes.values() ) {
            configs.values().remove( config );
        }
    }

    /**
     * @param scope the scope
     * @param name the name
     * @return the kept configuration, else the one of the backing store, else null
     */
    @Nullable
    public synchronized Configuration get( int scope, String name ) {
        Configuration config = scopes.getOrDefault( scope, Map.of() ).get( name );
        return config != null ? config : getFromBackingStore( scope, name );
    }

    /**
     * @param scope the scope
     * @param name the name
     * @return the configuration from the preferences of the provider, null if there is none
     * @throws SecurityException if the scope can not be read
     */
    @Nullable
    protected Configuration getFromBackingStore( int scope, String name ) throws SecurityException {
        if( !provider.isReadable( scope ) ) {
            throw new SecurityException( "The scope " + scope + " can not be read" );
        }
        try {
            Preferences root = provider.getRootForScope( scope );
            String path = (rootPath + '/' + name).substring( 1 );
            if( root == null || !root.nodeExists( path ) ) {
                return null;
            }
            Preferences node = root.node( path );
            TempConfiguration config = new TempConfiguration( name );
            for( String key : node.keys() ) {
                config.put( key, node.get( key, null ) );
            }
            return config;
        } catch( BackingStoreException ex ) {
            return null;
        }
    }

    /**
     * @return the current configuration or null
     */
    public Configuration getCurrent() {
        return currentConfig;
    }
}
