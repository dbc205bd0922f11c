// Stand-in for the platform's enum com.inet.usersandgroups.api.ui.Type (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.ui;

/**
 * The type of a member of the users and groups.
 */
public enum Type {
    /** a user */
    user,
    /** a group */
    group
}
