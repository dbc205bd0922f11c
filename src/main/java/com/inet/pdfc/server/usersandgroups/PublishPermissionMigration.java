/*
 * Setup step that adds the publish permission to the all-users group, so every account receives it
 * through group membership. It unconditionally reports pending work and relies on the ONLY_ONCE
 * restriction to run a single time. execute and getExecutionInfoMessage both cast the
 * configuration to EmptyStepConfig before delegating. Its priority of 4711 is one below the
 * own-comparisons migration's 4712.
 */
package com.inet.pdfc.server.usersandgroups;

import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.Permission;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Setup step that grants the publish permission to all users once.
 * 
 *
 */
public class PublishPermissionMigration extends AutoSetupStep {

    private static final StepKey STEP_KEY = new StepKey( "publishPermissionMigration" );

    @Override
    public StepKey stepKey() {
        return STEP_KEY;
    }

    @Override
    public String getStepDisplayName() {
        return PDFCServerPlugin.MSG.getMsg( "publishPermissionMigration.displayName" );
    }

    @Override
    public boolean hasPendingTasks() {
        // No check of existing group permissions is made here.
        return true;
    }

    @Override
    public SetupStep.ExecutionRestriction getExecutionRestriction() {
        return SetupStep.ExecutionRestriction.ONLY_ONCE;
    }

    /**
     * Method that grants the publish permission to all users.
     * 
     * @param mockStepConfiguration the configuration for this step
     * @param attributes the attributes for this step
     * @throws StepExecutionException problems during accessing the user management
     */
    public void grantPublishPermission( EmptyStepConfig mockStepConfiguration,
                                        Map<String, String> attributes ) throws StepExecutionException {
        UserGroupManager userGroupManager = com.inet.usersandgroups.api.groups.UserGroupManager.getInstance();
        Set<Permission> permissionsToAdd = new HashSet<>();
        permissionsToAdd.add( PDFCServerPlugin.PERMISSION_PUBLISH );
        // An empty removal set means the group update is purely additive.
        Set<Permission> permissionsToRemove = new HashSet<>();
        userGroupManager.updateGroupPermissions( UsersAndGroups.GROUPID_ALLUSERS, permissionsToAdd,
                                                 permissionsToRemove );
    }

    @Override
    public SetupStepPriority getPriority() {
        // Priority value, one lower than the own-comparisons migration step.
        return new SetupStepPriority( 4711 );
    }

    public InfoMessageGetter createExecutionInfo( EmptyStepConfig mockStepConfiguration ) {
        // The localized text is fetched lazily, on each invocation of the returned getter.
        return () -> {
            return PDFCServerPlugin.MSG.getMsg( "publishPermissionMigration.execInfo" );
        };
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( StepConfiguration configuration ) {
        // A configuration of any other type than EmptyStepConfig causes a ClassCastException.
        return this.createExecutionInfo( (EmptyStepConfig)configuration );
    }

    @Override
    public void execute( StepConfiguration configuration, Map attributes ) throws StepExecutionException {
        // Delegates with the raw attribute map and lets any StepExecutionException propagate to
        // the caller.
        this.grantPublishPermission( (EmptyStepConfig)configuration, attributes );
    }
}
