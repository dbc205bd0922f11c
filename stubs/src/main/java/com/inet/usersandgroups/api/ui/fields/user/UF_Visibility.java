// Stand-in for the platform's enum com.inet.usersandgroups.api.ui.fields.user.UF_Visibility (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.ui.fields.user;

/**
 * Who sees a field of a user.
 */
public enum UF_Visibility {
    /** every user who sees the account */
    VISIBLE,
    /** only the administrators of the users and groups */
    VISIBLE_ONLY_FOR_USER_MANAGER_ADMIN
}
