// Stand-in for the platform's interface com.inet.usersandgroups.api.ui.fields.PermissionPatcher (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.ui.fields;

import java.util.ArrayList;

/**
 * Changes the permissions that the editor of the group permissions offers and saves.
 */
public interface PermissionPatcher {

    /**
     * @param availablePermissions the offered permissions, can be changed
     * @param activePermissionKeys the keys of the granted permissions, can be changed
     */
    void patchGetFields( ArrayList<PermissionDescription> availablePermissions, ArrayList<String> activePermissionKeys );

    /**
     * @param activePermissionKeys the keys of the permissions to save, can be changed
     */
    void patchSaveFields( ArrayList<String> activePermissionKeys );

    /**
     * @return the key of the group of fields to patch
     */
    String getGroupKey();
}
