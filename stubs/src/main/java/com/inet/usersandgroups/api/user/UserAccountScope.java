// Stand-in for the platform's class com.inet.usersandgroups.api.user.UserAccountScope (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

/**
 * Runs code of the current thread as another account until it is closed.
 */
public class UserAccountScope implements AutoCloseable {

    private static final ThreadLocal<GUID> ACCOUNT = new ThreadLocal<>();

    private final GUID previous;

    private UserAccountScope( GUID account ) {
        previous = ACCOUNT.get();
        ACCOUNT.set( account );
    }

    /**
     * @return a scope with all permissions
     */
    public static UserAccountScope createPrivileged() {
        return new UserAccountScope( BaseUserManager.PRIVILEGED_ACCOUNT_ID );
    }

    /**
     * @param account the account to run as
     * @return a scope of the account
     */
    public static UserAccountScope create( GUID account ) {
        return new UserAccountScope( account );
    }

    /**
     * @return the account of the open scope of the current thread or null
     */
    static GUID current() {
        return ACCOUNT.get();
    }

    @Override
    public void close() {
        ACCOUNT.set( previous );
    }
}
