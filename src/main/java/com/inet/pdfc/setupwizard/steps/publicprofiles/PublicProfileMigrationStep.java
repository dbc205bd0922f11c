/*
 * Automatic setup step that moves stored public profiles from an old persistence entry to a JSON
 * entry under "persistence". hasPendingTasks reports work only while the legacy entry still has
 * bytes. execute copies those bytes to the new entry and then deletes the legacy value, so after a
 * successful run the step no longer reports pending work. Runtime failures are wrapped in
 * StepExecutionException.
 */
package com.inet.pdfc.setupwizard.steps.publicprofiles;

import com.inet.pdfc.setupwizard.PDFCSetupWizardPlugin;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;

import java.util.Map;

/**
 * Migrates public profiles from the legacy persistence entry to the new "persistence" path.
 */
public class PublicProfileMigrationStep extends AutoSetupStep<EmptyStepConfig> {

    public static final StepKey STEP_KEY = new StepKey( "PublicProfileMigration" );

    @Override
    public StepKey stepKey() {
        return STEP_KEY;
    }

    @Override
    public String getStepDisplayName() {
        return PDFCSetupWizardPlugin.MSG.getMsg( "publicProfiles.displayname" );
    }

    @Override
    public boolean hasPendingTasks() {
        return getLegacyEntry().getBytes() != null;
    }

    /**
     * The entry is resolved again on each call, and both hasPendingTasks and execute use it so
     * they check the same location.
     */
    private PersistenceEntry getLegacyEntry() {
        return Persistence.getInstance().resolve( "AllUsers" ).resolve( "pdfc" ).resolve( "public_profiles.string" );
    }

    @Override
    public void execute( EmptyStepConfig stepconfig, Map<String, String> options ) throws StepExecutionException {
        PersistenceEntry legacyEntry = getLegacyEntry();

        try {
            PersistenceEntry entry = Persistence.getInstance().resolve( "persistence/public_profiles.json" );
            // The copy comes before the delete, so if setBytes throws, deleteValue is never
            // reached and the legacy data stays in place for another run. The bytes are copied
            // unchanged, with no format conversion.
            entry.setBytes( legacyEntry.getBytes() );
            legacyEntry.deleteValue();
        } catch( RuntimeException e ) {
            throw new StepExecutionException( e );
        }
    }

    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority( 460 );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config ) {
        return () -> PDFCSetupWizardPlugin.MSG.getMsg( "publicProfiles.executionMessage" );
    }

}
