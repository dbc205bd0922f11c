/*
 * Keeps a singleton configuration manager that holds the default comparison profiles as in-memory
 * configurations under scope 4, with /com/inet/pdfc as its base path. The reloadProfiles method
 * fills this store from the profile persistence manager, and the cacheLoaded flag keeps it from
 * reloading again. The constructor registers a listener that resets the flag and reloads whenever
 * the profile blacklist key changes in the current configuration. Names of the form
 * "compare_<guid>" in scope 4 are read from the comparison persistence instead of the backing
 * store. A static fallback configuration is returned when no current configuration is set.
 */
package com.inet.pdfc.server.structure;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationManagerImplBase;
import com.inet.config.ConfigurationModificationEvent;
import com.inet.config.TempConfiguration;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManagerImpl;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * A temprory {@link com.inet.config.ConfigurationManager} that holds the default profiles
 */
public final class ProfileConfigurationCache extends ConfigurationManagerImplBase {

    /**
     * The singleton is created when the class is initialised, so the change listener is registered
     * once, at that point.
     */
    private static final ProfileConfigurationCache instance               = new ProfileConfigurationCache();

    /**
     * This configuration is shared and is returned by getCurrent only while currentConfig is null.
     */
    private static final Configuration             fallbackConfiguration = new TempConfiguration( "pdfcFallbackConfig" ); //$NON-NLS-1$

    /**
     * The flag is set to true before loading starts, so a failed load is not retried until the
     * blacklist changes again.
     */
    private boolean                                cacheLoaded           = false;

    @SuppressWarnings("synthetic-access")
    private ProfileConfigurationCache() {
        super( new ProfilePreferencesProvider(), "/com/inet/pdfc" );

        ConfigurationManager.getInstance().addConfigurationChangeListener( new ConfigurationChangeListener() {

            public void configurationChanged( ConfigurationChangeEvent e ) {
                // Changes to configurations other than the current one are ignored.
                if ( !e.isCurrentConfiguration() ) {
                    return;
                }
                // Events of type 2 are cast to ConfigurationModificationEvent to read the changed
                // keys; a reload happens only if the blacklist key is among them.
                if ( e.getType() == 2 ) {
                    if ( ( (ConfigurationModificationEvent)e ).getChangedKeys().contains( ProfilePersistenceManagerImpl.COMPARE_PROFILES_BLACKLIST.getKey() ) ) {
                        cacheLoaded = false;
                        reloadProfiles();
                    }
                }
            }

        } );
    }

    /**
     * @return the instance
     */
    public static ProfileConfigurationCache getInstance() {
        return instance;
    }

    @SuppressWarnings("synthetic-access")
    public void reloadProfiles() {
        // Calls made while the cache is loaded do nothing; only the listener clears the flag.
        if ( !cacheLoaded ) {
            cacheLoaded = true;
            // All scope 4 entries are deleted first, so profiles that were removed or blacklisted
            // do not remain in the store.
            Configuration[] array = getAll( 4 );
            if ( array != null ) {
                for( Configuration c : array ) {
                    delete( c );
                }
            }
            ProfilePersistenceManager profilePersistenceMangaer = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
            try {
                for( ProfilePersistence p : profilePersistenceMangaer.getAllProfiles( null ) ) {
                    if ( p.getScope() == ProfilePersistence.SCOPE.DEFAULT ) {
                        // Each profile is named by its GUID, and its fireEvent and
                        // fireModificationEvent overrides are empty, so filling it with putAll
                        // produces no events.
                        TempConfiguration config = new TempConfiguration( p.getGUID().toString() ) {

                            protected void fireEvent( int type ) {
                                // do nothing
                            };

                            protected void fireModificationEvent( List<String> changedKeys ) {
                                // do nothing
                            };

                        };
                        config.putAll( p.getProfile().getProperties() );
                        put( 4, p.getGUID().toString(), config );
                    }
                }
            } catch( IOException e ) {
                // An IOException ends the loop, so profiles not yet read are left out; profiles
                // already added remain.
                PDFCCore.LOGGER_CORE.error( e );
            }
        }

    }

    @Override
    protected Configuration getFromBackingStore( int scope, String name ) throws SecurityException {
        // The "compare_" prefix is 8 characters long, so "compare_abc" becomes the GUID text
        // "abc".
        if ( scope == 4 && name.startsWith( "compare_" ) ) {
            name = name.substring( 8 );
            PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
            try {
                ComparePersistence profilePersistence = persistenceFactory.getPersistence( GUID.valueOf( name ) );

                Properties properties = profilePersistence.getProfile().getProperties();

                // Each call builds a new TempConfiguration from the persisted properties; the
                // result is not put into the cache.
                TempConfiguration tempConfig = new TempConfiguration( name );
                tempConfig.putAll( properties );
                return tempConfig;

            } catch( IOException e ) {
                // After a logged IOException, the call falls through to the base lookup with the
                // prefix already removed from the name.
                PDFCCore.LOGGER_CORE.error( e );
            }
        }
        return super.getFromBackingStore( scope, name );
    }

    /**
     * Returns the current configuration, or a fallback configuration if no {@link #currentConfig} is set.
     * 
     * @return the current configuration or the fallback configuration
     */
    @Override
    public Configuration getCurrent() {
        if ( currentConfig != null ) {
            return currentConfig;
        }
        return fallbackConfiguration;
    }
}
