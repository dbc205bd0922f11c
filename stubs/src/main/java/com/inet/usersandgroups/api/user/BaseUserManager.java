// Stand-in for the platform's class com.inet.usersandgroups.api.user.BaseUserManager (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

/**
 * The base of the user manager.
 */
public abstract class BaseUserManager {

    /** The ID of the account of privileged code, see {@link UserAccountScope#createPrivileged()}. */
    public static final GUID PRIVILEGED_ACCOUNT_ID = GUID.valueOf( "privileged" );
}
