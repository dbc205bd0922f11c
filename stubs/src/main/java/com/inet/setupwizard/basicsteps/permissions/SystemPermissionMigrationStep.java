// Stand-in for the platform's class com.inet.setupwizard.basicsteps.permissions.SystemPermissionMigrationStep (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.permissions;

import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepKey;

import java.util.Map;
import java.util.function.Function;

/**
 * Migrates the system permissions that older versions of the platform stored in their own form. The host of the
 * stand-ins stores permissions only in the groups, so there is never anything to migrate.
 */
public class SystemPermissionMigrationStep extends AutoSetupStep<EmptyStepConfig> {

    private static final StepKey STEP_KEY = new StepKey( "systemPermissionMigration" );

    /**
     * @param grantOnMigration true if the migrated permissions are granted
     * @param isGranted tells for the ID of an old permission whether it is granted
     */
    public SystemPermissionMigrationStep( boolean grantOnMigration, Function<String, Boolean> isGranted ) {
        // the host has no permissions of older versions to migrate
    }

    @Override
    public StepKey stepKey() {
        return STEP_KEY;
    }

    @Override
    public String getStepDisplayName() {
        return "Migration of the system permissions";
    }

    @Override
    public boolean hasPendingTasks() {
        return false;
    }

    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority( 510 );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config ) {
        return () -> "The system permissions of an older version are migrated.";
    }

    @Override
    public void execute( EmptyStepConfig config, Map<String, String> parameters ) {
        // never pending
    }
}
