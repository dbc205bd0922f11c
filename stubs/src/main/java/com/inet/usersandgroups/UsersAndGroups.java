// Stand-in for the platform's class com.inet.usersandgroups.UsersAndGroups (the maker's platform is not served by any registry).
package com.inet.usersandgroups;

import com.inet.id.GUID;

/**
 * The IDs of the groups that always exist.
 */
public class UsersAndGroups {

    /** The group of all users. */
    public static final GUID GROUPID_ALLUSERS = GUID.valueOf( "allusers" );

    /** The group of the administrators. */
    public static final GUID GROUPID_ADMIN = GUID.valueOf( "administrators" );
}
