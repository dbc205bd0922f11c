// Stand-in for the platform's class com.inet.permissions.SystemPermissionManager (the maker's platform is not served by any registry).
package com.inet.permissions;

import javax.annotation.Nullable;

/**
 * Adds the permissions of the plugins.
 */
public class SystemPermissionManager {

    /**
     * Adds a permission.
     *
     * @param name the name
     * @param category the category in which the permission is shown
     * @param parent the permission that comes with this one, or null
     * @param order the position in the category
     * @param defaultForAllUsers true if all users have the permission unless it is taken away
     * @param owner a class of the plugin that adds the permission
     * @return the permission
     */
    public static Permission add( String name, String category, @Nullable String parent, int order, boolean defaultForAllUsers, Class<?> owner ) {
        return Permission.valueOfExistingOrCreate( name );
    }
}
