/*
 * Singleton configuration manager rooted at "/com/inet/pdfc" that copies default-scope comparison
 * profiles into scope 4 configurations named by their GUID. It also loads names of the form
 * "compare_<guid>" from profile persistence on demand. A listener on the global
 * ConfigurationManager clears the synced flag and calls syncCompareProfiles when the current
 * configuration's profile blacklist key changes. getCurrent falls back to a shared temporary
 * configuration when none is active.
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
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManagerImpl;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * {@link ConfigurationManager} implementation for accessing PDFCs configurations.
 * <p>
 * Handles synchronization of comparison profiles and persistence behaviour.
 */
public final class PdfcConfigManager extends ConfigurationManagerImplBase
{

  /**
   * Created eagerly when the class initializes, so the change listener is registered at that time.
   */
  private static final PdfcConfigManager INSTANCE = new PdfcConfigManager();

  private static final Configuration FALLBACK_CONFIG = new TempConfiguration("pdfcFallbackConfig");

  /**
   * Guards syncCompareProfiles so it does its work once until the listener clears the flag again.
   */
  private boolean synced = false;

  private PdfcConfigManager()
  {
    super(new ProfilePreferencesProvider(), "/com/inet/pdfc");

    ConfigurationManager.getInstance().addConfigurationChangeListener(new ConfigurationChangeListener()
    {
      @Override
      public void configurationChanged( ConfigurationChangeEvent event )
      {
        // Changes to any configuration other than the current one are ignored.
        if( !event.isCurrentConfiguration() )
        {
          return;
        }

        // event type 2: modification of configuration keys
        if (event.getType() == 2) {
          if (((ConfigurationModificationEvent) event).getChangedKeys().contains(ProfilePersistenceManagerImpl.COMPARE_PROFILES_BLACKLIST.getKey()))
          {
            // The flag is cleared first, because otherwise syncCompareProfiles would return
            // without doing anything.
            synced = false;
            syncCompareProfiles();
          }
        }
      }
    });
  }

  /**
   * Gets a {@link PdfcConfigManager} instance.
   *
   * @return an instance of this class
   */
  public static PdfcConfigManager getInstance()
  {
    return INSTANCE;
  }

  /**
   * Synchronizes all registered comparison profiles with the PDFC's configuration object.
   */
  public void syncCompareProfiles()
  {
    if( !synced )
    {
      // The flag is set before the work, so after an IOException it stays true until the next
      // blacklist change.
      synced = true;
      // All scope 4 configurations are deleted first, so profiles that were removed or are no
      // longer DEFAULT scope do not stay behind.
      Configuration[] profiles = getAll( 4 );
      if( profiles != null )
      {
        for( Configuration config : profiles )
        {
          delete( config );
        }
      }
      ProfilePersistenceManager profileManager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
      try
      {
        List<ProfilePersistence> allProfiles = profileManager.getAllProfiles( null );
        TempConfiguration configResource;
        for( ProfilePersistence persistence : allProfiles )
        {
          if( persistence.getScope() == ProfilePersistence.SCOPE.DEFAULT )
          {
            // Overrides both event methods as no-ops, so filling these copies raises no
            // notifications through them.
            configResource = new TempConfiguration( persistence.getGUID().toString() )
            {
              protected void fireEvent(int event)
              {
              }

              protected void fireModificationEvent(List<String> keys)
              {
              }
            };

            configResource.putAll( persistence.getProfile().getProperties() );
            put( 4, persistence.getGUID().toString(), configResource );
          }
        }
      }
      catch( IOException e )
      {
        PDFCCore.LOGGER_CORE.error( e );
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  protected Configuration getFromBackingStore( int scope, String name ) throws SecurityException
  {
    // The "compare_" prefix is 8 characters long, so for example "compare_abc" becomes the GUID
    // string "abc".
    if( scope == 4 && name.startsWith( "compare_" ) )
    {
      name = name.substring( 8 );
      PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
      try
      {
        Properties compareProps = persistenceFactory.getPersistence( GUID.valueOf( name ) ).getProfile().getProperties();
        TempConfiguration result = new TempConfiguration( name );
        result.putAll( compareProps );
        return result;
      }
      catch( IOException e )
      {
        // After an IOException the lookup falls through to the base class, using the name with the
        // prefix already removed.
        PDFCCore.LOGGER_CORE.error( e );
      }
    }

    return super.getFromBackingStore( scope, name );
  }

  /**
   * Returns the currently active configuration, or a fallback configuration if none is set.
   *
   * @return active Configuration
   */
  public Configuration getCurrent()
  {
    // currentConfig is inherited from the base class and stays null until a configuration is made
    // current.
    if( currentConfig != null )
    {
      return currentConfig;
    }

    return FALLBACK_CONFIG;
  }
}
