// Stand-in for the platform's class com.inet.usersandgroups.api.groups.UserGroupManager (the maker's platform is not served by any registry).
// There are the groups of all users and of the administrators; the administrator account is in both.
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups of the users.
 */
public class UserGroupManager {

    private static final UserGroupManager INSTANCE = new UserGroupManager();

    /**
     * @return the instance
     */
    public static UserGroupManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param userID the ID of a user account
     * @return the groups of the user
     */
    public List<UserGroupInfo> getGroupsForUser( GUID userID ) {
        List<UserGroupInfo> groups = new ArrayList<>();
        groups.add( new UserGroupInfo( UsersAndGroups.GROUPID_ALLUSERS ) );
        if( UserManager.ADMINISTRATOR_ID.equals( userID ) ) {
            groups.add( new UserGroupInfo( UsersAndGroups.GROUPID_ADMIN ) );
        }
        return groups;
    }
}
