// Stand-in for the platform's class com.inet.authentication.LoginProcessor (the maker's platform is not served by any registry).
// A plain stand-in for the sign-in: the login processor set for all threads tells the type of the current user.
package com.inet.authentication;

import com.inet.usersandgroups.api.user.UserAccountType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The result of a login: who the user is and in which roles.
 */
public abstract class LoginProcessor {

    private static volatile LoginProcessor forAllThreads;

    private final String authenticationName;

    /**
     * @param authenticationName the name of the authentication that made the login, can be null
     */
    protected LoginProcessor( @Nullable String authenticationName ) {
        this.authenticationName = authenticationName;
    }

    /**
     * Sets the login of all threads, for applications without sign-in.
     *
     * @param processor the login
     */
    public static void setCurrentForAllThreads( LoginProcessor processor ) {
        forAllThreads = processor;
    }

    /**
     * @return the login of the current thread or null
     */
    @Nullable
    public static LoginProcessor getCurrent() {
        return forAllThreads;
    }

    /**
     * @return the name of the login source
     */
    @Nonnull
    public abstract String getLoginSource();

    /**
     * @return the login ID of the user
     */
    @Nullable
    public abstract String getLoginID();

    /**
     * @return if the roles of the web container are used
     */
    public abstract boolean supportsRoles();

    /**
     * @param name the role
     * @return true if the user has the role
     */
    public abstract boolean isWebUserInRole( String name );

    /**
     * @return the type of the user account
     */
    public abstract UserAccountType getUserAccountType();
}
