// Stand-in for the platform's class com.inet.permissions.SystemPermissionChecker (the maker's platform is not served by any registry).
// The administrator and the members of the group of administrators have every permission, another user its own
// permissions and those of its groups, a guest none.
package com.inet.permissions;

import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Checks the permissions of the current user.
 */
public class SystemPermissionChecker {

    /**
     * @param permission the permission
     * @return true if the current user has the permission
     */
    public static boolean checkAccess( Permission permission ) {
        if( isAdministrator() ) {
            return true;
        }
        GUID id = UserManager.getInstance().getCurrentUserAccountID();
        if( id == null ) {
            return false;
        }
        UserGroupManager groups = UserGroupManager.getInstance();
        return UserManager.getInstance().getUserPermissions( id ).contains( permission.name() ) || groups.getGroupsForUser( id ).stream().anyMatch( group -> groups.getPermissions( group.getID() ).contains( permission.name() ) );
    }

    /**
     * @param permission the permission
     * @return true if the current user has the permission; the host runs no hosting with stricter rules
     */
    public static boolean checkHostingAccess( Permission permission ) {
        return checkAccess( permission );
    }

    /**
     * @return true if the current user is the administrator or a privileged scope is open
     */
    public static boolean isAdministrator() {
        Object id = UserManager.getInstance().getCurrentUserAccountID();
        return UserManager.ADMINISTRATOR_ID.equals( id ) || BaseUserManager.PRIVILEGED_ACCOUNT_ID.equals( id )
                        || (id != null && UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ADMIN ).getMemberIDs().contains( id ));
    }
}
