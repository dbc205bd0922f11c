// Stand-in for the platform's class com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * How the editor of the users and groups shows a field of a user; it tells who sees and changes the field.
 */
public abstract class UserFieldDefinition extends FieldDefinition {

    private UF_Visibility visibility = UF_Visibility.VISIBLE;

    private UF_Editability editability = UF_Editability.EDITABLE;

    /**
     * @param groupID the ID of the group of fields
     * @param fieldKey the key of the field
     * @param priority the position in the group of fields
     */
    protected UserFieldDefinition( String groupID, String fieldKey, int priority ) {
        super( groupID, fieldKey, priority );
    }

    /**
     * @param visibility who sees the field
     */
    public void setVisibility( UF_Visibility visibility ) {
        this.visibility = visibility;
    }

    /**
     * @param editability who changes the field
     */
    public void setEditability( UF_Editability editability ) {
        this.editability = editability;
    }

    /**
     * @param account the account that is shown
     * @return true if the current user sees the field of the account
     */
    public boolean isAvailable( UserAccount account ) {
        return visibility == UF_Visibility.VISIBLE || isUserManagerAdmin();
    }

    @Override
    public boolean isEnabled() {
        return editability == UF_Editability.EDITABLE || isUserManagerAdmin();
    }

    private static boolean isUserManagerAdmin() {
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
    }
}
