// Stand-in for the platform's class com.inet.permissions.Permission (the maker's platform is not served by any registry).
package com.inet.permissions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A permission of the users, known by its name.
 */
public final class Permission {

    private static final Map<String, Permission> PERMISSIONS = new ConcurrentHashMap<>();

    /** The permission to change the configuration. */
    public static final Permission CONFIGURATION = valueOfExistingOrCreate( "configuration" );

    private final String name;

    private Permission( String name ) {
        this.name = name;
    }

    /**
     * @param name the name
     * @return the permission
     * @throws IllegalArgumentException if there is no permission with the name
     */
    public static Permission valueOf( String name ) {
        Permission permission = PERMISSIONS.get( name );
        if( permission == null ) {
            throw new IllegalArgumentException( "Unknown permission: " + name );
        }
        return permission;
    }

    /**
     * @param name the name
     * @return the permission, created if it does not exist
     */
    public static Permission valueOfExistingOrCreate( String name ) {
        return PERMISSIONS.computeIfAbsent( name, Permission::new );
    }

    /**
     * @return the name
     */
    public String name() {
        return name;
    }

    /**
     * @return the name, the key of the permission
     */
    public String getKey() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Adds a category of permissions.
     *
     * @param name the name
     * @param order the position among the categories
     * @param owner a class of the plugin that adds the category
     */
    public static void createCategory( String name, int order, Class<?> owner ) {
        // the host shows no permission editor, the category is only a name
    }
}
