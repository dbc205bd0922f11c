/*
 * Hides permissions from the permissions group by removing each entry whose key is in a fixed set,
 * which holds only "reporting". Only the available list shown to users changes; active keys and
 * saved fields are left untouched.
 */
package com.inet.pdfc.server.usersandgroups;

import com.inet.usersandgroups.api.ui.fields.PermissionDescription;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Hides the reporting permission by removing it.
 */
public class ReportingPermissionPatcher implements PermissionPatcher {

    private static final HashSet<String> HIDDEN_PERMISSION_KEYS = new HashSet<String>() {{
        add("reporting");
    }};

    @Override
    public void patchGetFields(ArrayList<PermissionDescription> avaliablePermissions, ArrayList<String> activePermissionKeys) {
        // Edits the caller's list in place, while activePermissionKeys stays as it is, so an
        // already granted reporting key remains active.
        avaliablePermissions.removeIf(permissionDescription -> HIDDEN_PERMISSION_KEYS.contains(permissionDescription.getKey()));
    }

    @Override
    public void patchSaveFields(ArrayList<String> activePermissionKeys) {
        // nothing to patch
    }

    @Override
    public String getGroupKey() {
        // Ties this patcher to the "permissions" field group.
        return "permissions";
    }
}
