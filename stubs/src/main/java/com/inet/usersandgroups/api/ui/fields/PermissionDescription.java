// Stand-in for the platform's class com.inet.usersandgroups.api.ui.fields.PermissionDescription (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.ui.fields;

/**
 * A permission as the editor of the group permissions offers it.
 */
public class PermissionDescription {

    private final String key;

    /**
     * @param key the key of the permission
     */
    public PermissionDescription( String key ) {
        this.key = key;
    }

    /**
     * @return the key of the permission
     */
    public String getKey() {
        return key;
    }
}
