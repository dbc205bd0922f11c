// Stand-in for the platform's class com.inet.usersandgroups.UsersAndGroups (the maker's platform is not served by any registry).
package com.inet.usersandgroups;

import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.GroupType;

/**
 * The IDs and types of the groups that always exist.
 */
public class UsersAndGroups {

    /** The logger of the users and groups. */
    public static final Logger LOGGER = LogManager.getLogger( "Users And Groups" );

    /** The group of all users. */
    public static final GUID GROUPID_ALLUSERS = GUID.valueOf( "allusers" );

    /** The group of the administrators. */
    public static final GUID GROUPID_ADMIN = GUID.valueOf( "administrators" );

    /** The type of the group of the administrators. */
    public static final GroupType GROUPTYPE_ADMIN = new GroupType( "admin" );

    /** The type of the group of all users. */
    public static final GroupType GROUPTYPE_ALLUSERS = new GroupType( "allusers" );

    /** The type of a group whose members come from an authentication. */
    public static final GroupType GROUPTYPE_AUTH = new GroupType( "auth" );

    /** The type of a group created by an administrator. */
    public static final GroupType GROUPTYPE_STANDARD = new GroupType( "standard" );

    /** The permission to manage the users and groups. */
    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN = Permission.valueOfExistingOrCreate( "usersandgroupsmanager" );

    /** The notification settings of a user as JSON. */
    public static final UserField<String> FIELD_NOTIFICATIONSETTINGS = new UserField<>( "notificationsettings" );

    /** The view of the configuration that a user chose, as JSON. */
    public static final UserField<String> USERFIELD_CONFIG_VIEWCONFIG = new UserField<>( "configviewconfig" );
}
