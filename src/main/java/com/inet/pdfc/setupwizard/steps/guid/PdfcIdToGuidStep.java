/*
 * Runs PdfcIdToGuidMigrator as a setup wizard step without configuration. It reports pending work
 * while legacy user ids remain and runs the migration against the global UserManager. It declares
 * itself an irreversible migration that needs a server restart. The migrator is bound to the
 * usersandgroups persistence entry when the step is constructed, which happens during plugin
 * registration.
 */
package com.inet.pdfc.setupwizard.steps.guid;

import com.inet.pdfc.setupwizard.PDFCSetupWizardPlugin;
import com.inet.persistence.Persistence;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Map;

/**
 * Setup step for migrating the user IDs to GUIDs
 */
public class PdfcIdToGuidStep extends SetupStep<EmptyStepConfig> {

  /**
   * Key for the step
   */
  public static final StepKey STEP_KEY = new StepKey( "pdfcIdToGuid" );

  private PdfcIdToGuidMigrator migrator;

  /**
   * Instantiates a new step
   */
  public PdfcIdToGuidStep() {
    // Persistence.getInstance() is called in the constructor, so persistence must be available
    // when the plugin registers this step.
    this.migrator = new PdfcIdToGuidMigrator( Persistence.getInstance().resolve( "usersandgroups" ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StepKey stepKey()
  {
    return STEP_KEY;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getStepDisplayName()
  {
    return PDFCSetupWizardPlugin.MSG.getMsg( "pdfcIdToGuid.displayname" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasPendingTasks()
  {
    // Stays true as long as any legacy user node directory is left under usersandgroups/users.
    return migrator.hasPendingMigrations();
  }

  @Override
  public void execute( EmptyStepConfig config, Map<String, String> additionalParameters ) throws StepExecutionException
  {
    try {
      migrator.migrateUsers( UserManager.getInstance() );
    } catch( IOException e ) {
      // Only IOExceptions reach this point; per-user IllegalArgumentExceptions are caught and
      // logged inside the migrator.
      throw new StepExecutionException( e );
    }
  }

  @Override
  public boolean willPerformIrreversibleMigration( EmptyStepConfig config )
  {
    return true;
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority( 450 );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config )
  {
    return () -> PDFCSetupWizardPlugin.MSG.getMsg( "pdfcIdToGuid.executionMessage" );
  }

  @Override
  public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig config )
  {
    return true;
  }

  @Override
  public EmptyStepConfig updateConfiguration( StepConfigurationStorage project, StepsRepository completeRepo,
                                              EmptyStepConfig previousConfiguration, StepKey previousStepKey )
  {
    // Always returns a fresh empty configuration; the previous configuration and the storage are
    // not consulted.
    return new EmptyStepConfig();
  }

}
