// Stand-in for the platform's enum com.inet.usersandgroups.api.ui.fields.user.UF_Editability (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.ui.fields.user;

/**
 * Who changes a field of a user.
 */
public enum UF_Editability {
    /** the user and the administrators of the users and groups */
    EDITABLE,
    /** only the administrators of the users and groups */
    ONLY_USER_MANAGER_CAN_CHANGE
}
