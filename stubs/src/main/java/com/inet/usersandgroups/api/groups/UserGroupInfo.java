// Stand-in for the platform's class com.inet.usersandgroups.api.groups.UserGroupInfo (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;

/**
 * A group of users.
 */
public class UserGroupInfo {

    private final GUID id;

    /**
     * @param id the ID of the group
     */
    UserGroupInfo( GUID id ) {
        this.id = id;
    }

    /**
     * @return the ID of the group
     */
    public GUID getID() {
        return id;
    }
}
