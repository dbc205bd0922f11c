// Stand-in for the platform's enum com.inet.usersandgroups.api.user.UserAccountType (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.user;

/**
 * The type of a user account.
 */
public enum UserAccountType {
    /** an administrator with all permissions */
    Administrator,
    /** a user with the permissions of the groups */
    Standard,
    /** the account of the users without login */
    Guest
}
