// Stand-in for the platform's class com.inet.usersandgroups.api.user.UserEventAdapter (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.user;

/**
 * Informed about the changes of the user accounts; the methods do nothing until overridden.
 */
public class UserEventAdapter {

    /**
     * Called before a user account is deleted.
     *
     * @param userAccount the account
     */
    public void userAccountBeforeDeleted( UserAccount userAccount ) {
    }

    /**
     * Called after a user account was changed.
     *
     * @param accountBefore the account before the change
     * @param accountAfter the account after the change
     */
    public void userAccountUpdated( UserAccount accountBefore, UserAccount accountAfter ) {
    }
}
