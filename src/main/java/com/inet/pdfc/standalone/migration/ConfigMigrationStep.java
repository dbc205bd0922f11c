/*
 * A one-time setup step that copies saved comparison profiles from an older installation's file
 * persistence into the current persistence. execute checks four candidate stores in fixed order,
 * pdfc.gui for User then System scope and then pdfc for User then System, and the short-circuiting
 * || stops at the first store that yields a profile file. After a successful copy, every
 * registered ProfilePersistenceManager is told to reindex. The migrationPending flag makes the
 * step report pending work only until its first execution.
 */
package com.inet.pdfc.standalone.migration;

import com.inet.logging.LogManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.standalone.PDFCStandalonePlugin;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.file.FilePersistenceFactory;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Copy config from a older version
 */
public class ConfigMigrationStep extends AutoSetupStep<EmptyStepConfig>
{
  /**
   * Relative entry path of the profiles file inside the old stores, looked up first by both
   * migrate methods.
   */
  private final String profilesBinaryPath = "usersandgroups/users/_sys/sys06h5v2a7d2o4ca4vgxwj2l/pdfc.profiles.binary";

  /**
   * Starts true so the wizard runs the step once; execute clears it before doing any work, so even
   * a failed run is not repeated.
   */
  private boolean migrationPending = true;

  @Override
  public StepKey stepKey()
  {
    return new StepKey( "StandaloneConfigurationMigration" );
  }

  @Override
  public String getStepDisplayName()
  {
    return PDFCStandalonePlugin.MSG.getMsg( "gui.configuration.displayname" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    return migrationPending;
  }

  @Override
  public void execute( EmptyStepConfig config, Map<String, String> properties ) throws StepExecutionException
  {
    migrationPending = false;
    PDFCStandalonePlugin.getLogger().debug( PDFCStandalonePlugin.MSG.getMsg( "pdfc.standalone.searcholdconfig" ) );
    // The empty path resolves to the root of the current persistence, against which the copy
    // targets are resolved.
    PersistenceEntry currentPersistence = Persistence.getInstance().resolve( "" );
    try
    {
      // This factory is used only to find where file persistences live: the parent of its folder
      // is taken as the common root that holds the old stores as sibling folders.
      FilePersistenceFactory pf = new FilePersistenceFactory( "pdfc.gui2", "User", "i-net PDFC",
                                                              null, LogManager.getConfigLogger() );
      File root = pf.getPersistenceFolder().getParent().toFile();
      // The pdfc.gui2 folder itself is then removed; File.delete only removes an empty directory,
      // and its boolean result is ignored.
      pf.getPersistenceFolder().toFile().delete();

      // User config has higher priority
      if( migrateGuiConfig( root, "User", currentPersistence ) || migrateGuiConfig( root, "System", currentPersistence )
          || migrateStandaloneConfig( root, "User", currentPersistence ) ||  migrateStandaloneConfig( root, "System", currentPersistence ) )
      {
        // Reindexing runs only when one of the four migrations copied a file.
        for( ProfilePersistenceManager ppm : ServerPluginManager.getInstance().get( ProfilePersistenceManager.class ) )
        {
          ppm.reindex();
        }
      }
      else
      {
        // Reached when none of the four candidate stores held a profile file.
        SetupLogger.LOGGER.info( PDFCStandalonePlugin.MSG.getMsg( "pdfc.standalone.nomigration" ) );
      }
    }
    catch( IOException ex )
    {
      // An IO error while locating the persistence folder is logged, not rethrown, so the wizard
      // sees no StepExecutionException from it.
      SetupLogger.LOGGER.error( ex );
    }
  }

  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "no user input" )
  private boolean migrateGuiConfig( File root, String profileScope, PersistenceEntry currentPersistence )
  {
    // An old store is recognized by a folder such as "pdfc.gui_User_i-net PDFC" under the root; if
    // the folder is missing, no persistence instance is created.
    File checkpath = new File( root, "pdfc.gui_" + profileScope + "_i-net PDFC" );
    if( checkpath.exists() )
    {
      try
      {
        // The store is opened with the same name and scope as the folder check, so entries can be
        // resolved by relative path.
        Persistence persistence = new FilePersistenceFactory( "pdfc.gui", profileScope, "i-net PDFC", null,
                                                              LogManager.getConfigLogger() ).createInstance();
        PersistenceEntry profiles = persistence.resolve( profilesBinaryPath );
        if( profiles.exists() )
        {
          // The old binary profile data is written as public_profiles.json in the current
          // persistence, replacing whatever that entry held.
          currentPersistence.resolve( "persistence/public_profiles.json" ).setInputStream( profiles.getInputStream() );
          SetupLogger.LOGGER.info( PDFCStandalonePlugin.MSG.getMsg( "pdfc.standalone.migrationgui" ) );
          return true;
        }
      }
      catch( IOException ex )
      {
        // After an IO failure, execution falls through to the debug message and false, so execute
        // moves on to the next candidate.
        SetupLogger.LOGGER.error( ex );
      }
    }
    SetupLogger.LOGGER.debug( PDFCStandalonePlugin.MSG.getMsg( "pdfc.standalone.noconfigfound", "pdfc.gui " + profileScope ) );
    return false;
  }

  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "no user input" )
  private boolean migrateStandaloneConfig( File root, String profileScope, PersistenceEntry currentPersistence )
  {
    // Same scheme as migrateGuiConfig, but for the "pdfc" store name, for example
    // "pdfc_System_i-net PDFC".
    File checkpath = new File( root, "pdfc_" + profileScope + "_i-net PDFC" );
    if( checkpath.exists() )
    {
      try
      {
        Persistence persistence = new FilePersistenceFactory( "pdfc", profileScope, "i-net PDFC", null,
                                                              LogManager.getConfigLogger() ).createInstance();
        PersistenceEntry profiles = persistence.resolve( profilesBinaryPath );
        if( profiles.exists() )
        {
          currentPersistence.resolve( "persistence/public_profiles.json" ).setInputStream( profiles.getInputStream() );
          SetupLogger.LOGGER.info( PDFCStandalonePlugin.MSG.getMsg( "pdfc.standalone.migrationguiold" ) );
          return true;
        }
        // Version without GUI notice
        profiles = persistence.resolve( "persistence/public_profiles.json" );
        // If the binary file is absent, the store may still hold public_profiles.json, which is
        // copied under the same name.
        if( profiles.exists() )
        {
          currentPersistence.resolve( "persistence/public_profiles.json" ).setInputStream( profiles.getInputStream() );
          SetupLogger.LOGGER.info( PDFCStandalonePlugin.MSG.getMsg( "pdfc.standalone.migrationstandard" ) );
          return true;
        }
      }
      catch( IOException ex )
      {
        SetupLogger.LOGGER.error( ex );
      }
    }
    SetupLogger.LOGGER.debug( PDFCStandalonePlugin.MSG.getMsg( "pdfc.standalone.noconfigfound", "pdfc.gui " + profileScope ) );
    return false;
  }

  @Override
  public SetupStepPriority getPriority()
  {
    // Priority value 500, compared with the 1000 that LicenseCheckStep uses.
    return new SetupStepPriority( 500 );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config )
  {
    return () -> PDFCStandalonePlugin.MSG.getMsg( "gui.configuration.executionMessage" );
  }

}
