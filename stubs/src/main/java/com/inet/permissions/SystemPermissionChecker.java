// Stand-in for the platform's class com.inet.permissions.SystemPermissionChecker (the maker's platform is not served by any registry).
// The host knows a single administrator account and guests; the administrator has every permission.
package com.inet.permissions;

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
        return isAdministrator();
    }

    /**
     * @return true if the current user is the administrator or a privileged scope is open
     */
    public static boolean isAdministrator() {
        Object id = UserManager.getInstance().getCurrentUserAccountID();
        return UserManager.ADMINISTRATOR_ID.equals( id ) || BaseUserManager.PRIVILEGED_ACCOUNT_ID.equals( id );
    }
}
