// Stand-in for the platform's class com.inet.setupwizard.basicsteps.permissions.init.SystemPermissionInitStep (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.permissions.init;

import com.inet.permissions.Permission;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepKey;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * On the first setup, grants permissions to the group of all users.
 */
public class SystemPermissionInitStep extends AutoSetupStep<EmptyStepConfig> {

    private static final StepKey STEP_KEY = new StepKey( "systemPermissionInit" );

    private final Set<Permission> permissions;

    /**
     * @param permissions the permissions of all users
     */
    public SystemPermissionInitStep( Permission[] permissions ) {
        this.permissions = new HashSet<>( Arrays.asList( permissions ) );
    }

    @Override
    public StepKey stepKey() {
        return STEP_KEY;
    }

    @Override
    public String getStepDisplayName() {
        return "Permissions of all users";
    }

    @Override
    public ExecutionRestriction getExecutionRestriction() {
        return ExecutionRestriction.ONLY_ONCE;
    }

    @Override
    public boolean hasPendingTasks() {
        Set<String> granted = UserGroupManager.getInstance().getPermissions( UsersAndGroups.GROUPID_ALLUSERS );
        return permissions.stream().anyMatch( permission -> !granted.contains( permission.name() ) );
    }

    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority( 500 );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config ) {
        return () -> "All users get the permissions " + permissions + ".";
    }

    @Override
    public void execute( EmptyStepConfig config, Map<String, String> parameters ) {
        UserGroupManager.getInstance().updateGroupPermissions( UsersAndGroups.GROUPID_ALLUSERS, permissions, Collections.emptySet() );
    }
}
