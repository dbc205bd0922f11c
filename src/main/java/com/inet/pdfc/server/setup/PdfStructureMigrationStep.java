package com.inet.pdfc.server.setup;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManagerImpl;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.pdfc.util.EnumParser;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.util.Map;

/**
 * This step handles the migration of the <code>USE_PDF_STRUCTURE</code> pdfc setting in the profiles.
 *
 * Note that the step is meant to only be performed in updates where the USE_PDF_STRUCTURE setting comes along.
 *
 * Profiles without the setting get set `USE_PDF_STRUCTURE: "true"`.
 */
public class PdfStructureMigrationStep extends AutoSetupStep
{
  /**
   * Key and version numbers to identify the pending migration step.
   */
  private static final StepKey migrationKey          = new StepKey( "pdfcUsePdfStructureMigration" );

  private static final Version minApplicationVersion = new Version( "25.10" );
  private static final Version migrationVersion      = new Version( "25.4" );

  @Override
  public StepKey stepKey()
  {
    return migrationKey;
  }

  @Override
  public String getStepDisplayName()
  {
    return PDFCServerPlugin.MSG.getMsg("pdfc.usePdfStructureMigration.displayname");
  }

  public InfoMessageGetter buildExecutionInfo( EmptyStepConfig empty )
  {
    return ( () -> PDFCServerPlugin.MSG.getMsg("pdfc.usePdfStructureMigration.execInfo") );
  }

  @Override
  public boolean hasPendingTasks()
  {
    Version lastVersion = getLastMigratedVersionOfThisPlugin();
    ServerPluginManager spm = ServerPluginManager.getInstance();
    ApplicationDescription description = spm.getSingleInstance( ApplicationDescription.class );
    // Pending only on an application at version 25.10 or later whose plugin was never migrated or
    // was last migrated at 25.4 or earlier. For example, last migrated 25.4 runs the step, and
    // 25.7 does not.
    return description.getVersion().isHigherOrEquals( minApplicationVersion ) && ( lastVersion == null || migrationVersion.isHigherOrEquals( lastVersion ) );
  }

  /**
   * Run the migration: sets `USE_PDF_STRUCTURE: "true"` in profiles without the setting, removes the setting from
   * profiles that need migration and saves every changed profile.
   * @param config The configuration, currently unused.
   * @param pluginsWithVersionInformation the plugins with their version information
   */
  public void migrateProfiles( final EmptyStepConfig config, Map<String, String> pluginsWithVersionInformation ) throws StepExecutionException
  {
    // Profiles are read and saved inside a privileged account scope. Try-with-resources closes it
    // on every exit, including exceptions.
    try( UserAccountScope scope = UserAccountScope.createPrivileged() )
    {
      ProfilePersistenceManager profilePrsistenceManager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );

      try
      {
        // Only a ProfilePersistenceManagerImpl is migrated. With any other manager nothing
        // changes, yet the completion message below is still logged.
        if(profilePrsistenceManager instanceof ProfilePersistenceManagerImpl )
        {
          profilePrsistenceManager.forEachWritableProfile( ( profile, id ) -> {
            DefaultProfile defaultProfile = profile.getProfile();

            // match records whether either change touched the profile, so untouched profiles are
            // not saved.
            boolean match = false;

            // check if USE_PDF_STRUCTURE exists
            Object usePdfStructure = defaultProfile.getObject( "USE_PDF_STRUCTURE" );
            if (usePdfStructure == null)
            {
              defaultProfile.putValue( "USE_PDF_STRUCTURE", Boolean.TRUE.toString());
              match = true;
            }

            // This check runs after the default has been put, so for a profile that lacked the
            // setting it sees the value just added.
            if( needsMigration( profile) )
            {
              removeStructureSetting( profile);
              match = true;
            }

            if( match )
            {
              try
              {
                profilePrsistenceManager.save( profile, id );
              }
              catch( IOException saveException )
              {
                SetupLogger.LOGGER.error( saveException );
                // The lambda cannot throw the checked IOException. It is wrapped here so the
                // RuntimeException handler below can turn it back into a StepExecutionException
                // carrying the IOException.
                throw new RuntimeException( saveException );
              }
            }
          } );
        }
      }
      catch( IOException e )
      {
        SetupLogger.LOGGER.error( e );
        throw new StepExecutionException( e.getMessage(), e );
      }
      catch( RuntimeException e )
      {
        // cast RuntimeExceptions IOException in order to throw the initial Exception
        if( e.getCause() instanceof IOException )
          throw new StepExecutionException( e.getCause().getMessage(), (IOException)e.getCause() );
        else
          throw e;
      }
      SetupLogger.LOGGER.info( "USE_PDF_STRUCTURE migration: processed all profiles." );
    }
  }

  /**
   * Check if the profile does not have `USE_PDF_STRUCTURE: "false"` and does not use the original order filter.
   *
   * @param persistence The profile under consideration.
   * @return `true` iff the profile must be migrated.
   */
  private static boolean needsMigration( final ProfilePersistence persistence )
  {
    final DefaultProfile profile = persistence.getProfile();

    final Object usePdfStructure = profile.getObject( "USE_PDF_STRUCTURE" );
    // An absent setting counts as true; only an explicit false exempts the profile.
    boolean usePdfStructureValue = usePdfStructure == null || profile.getBool( "USE_PDF_STRUCTURE" );
    if( !usePdfStructureValue )
      return false;
    // Check if it wasn't in the filters anyway.
    String filters = profile.getString( PDFCProperty.FILTERS.name() );
    // A profile whose filter list already contains ORIGINALORDER does not need migration.
    return !EnumParser.isInList( "ORIGINALORDER", filters );
  }

  private static void removeStructureSetting(ProfilePersistence persistence )
  {
    persistence.getProfile().getProperties().remove( "USE_PDF_STRUCTURE" );
  }

  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority( 4705 );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( StepConfiguration config )
  {
    // The config is cast without a check; any type other than EmptyStepConfig throws
    // ClassCastException.
    return buildExecutionInfo( (EmptyStepConfig)config );
  }

  @Override
  public void execute( final StepConfiguration config, Map pluginsWithVersionInformation ) throws StepExecutionException
  {
    // The raw Map is passed on as Map<String, String> unchecked.
    migrateProfiles( (EmptyStepConfig)config, pluginsWithVersionInformation );
  }
}
