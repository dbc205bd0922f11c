/*
 * Setup step that adds the own-comparisons permission to the all-users group, so every account
 * receives it through group membership. hasPendingTasks always reports work, and the ONLY_ONCE
 * restriction limits the step to a single run. execute casts its configuration to EmptyStepConfig
 * and delegates to grantOwnComparisonPermission, which updates the group through UserGroupManager.
 * Its priority of 4712 places it among the other setup steps, next to the publish migration at
 * 4711.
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
 * Sets the "own comparisons" permission for all users.
 * 
 *
 */
public class OwnComparisonPermissionMigration extends AutoSetupStep {

    private static final StepKey STEP_KEY = new StepKey( "ownComparisonPermissionMigration" );

    @Override
    public StepKey stepKey() {
        return STEP_KEY;
    }

    @Override
    public String getStepDisplayName() {
        return PDFCServerPlugin.MSG.getMsg( "ownComparisonPermissionMigration.displayName" );
    }

    @Override
    public boolean hasPendingTasks() {
        // Reports pending work without inspecting the group's current permissions.
        return true;
    }

    @Override
    public SetupStep.ExecutionRestriction getExecutionRestriction() {
        return SetupStep.ExecutionRestriction.ONLY_ONCE;
    }

    /**
     * Method that grants the own comparisons permission to all users
     * 
     * @param mockStepConfiguration the configuration for this step
     * @param attributes the attributes for this step
     * @throws StepExecutionException problems during accessing the user management
     */
    public void grantOwnComparisonPermission(EmptyStepConfig mockStepConfiguration,
                                             Map<String, String> attributes ) throws StepExecutionException {
        UserGroupManager userGroupManager = com.inet.usersandgroups.api.groups.UserGroupManager.getInstance();
        Set<Permission> permissionsToAdd = new HashSet<>();
        permissionsToAdd.add( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS );
        // The removal set stays empty, so the update only adds the permission and revokes nothing
        // the group already has.
        Set<Permission> permissionsToRemove = new HashSet<>();
        userGroupManager.updateGroupPermissions( UsersAndGroups.GROUPID_ALLUSERS,
                                                             permissionsToAdd, permissionsToRemove );
    }

    @Override
    public SetupStepPriority getPriority() {
        // Fixed priority value used to order this step among the setup steps.
        return new SetupStepPriority( 4712 );
    }

    public InfoMessageGetter createExecutionInfo( final EmptyStepConfig mockStepConfiguration ) {
        // The message is looked up each time the getter is invoked, not when the getter is
        // created.
        return ()-> {
            return PDFCServerPlugin.MSG.getMsg( "ownComparisonPermissionMigration.execInfo" );
        };
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( StepConfiguration configuration ) {
        // Throws ClassCastException if the wizard passes a configuration that is not an
        // EmptyStepConfig.
        return this.createExecutionInfo( (EmptyStepConfig)configuration );
    }

    @Override
    public void execute( StepConfiguration configuration, Map attributes ) throws StepExecutionException {
        // Same cast rule as getExecutionInfoMessage; the raw Map is passed on unchanged as
        // attributes.
        this.grantOwnComparisonPermission( (EmptyStepConfig)configuration, attributes );
    }
}
