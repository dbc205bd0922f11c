// Stand-in for the platform's class com.inet.usersandgroups.api.user.LoginSettings (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.user;

import javax.annotation.Nullable;

/**
 * A login of a user account: the name of the authentication and the login name in it.
 */
public class LoginSettings {

    private final String loginSource;

    private final String loginID;

    /**
     * @param loginSource the name of the authentication, for example "system"
     * @param loginID the login name
     * @param settings settings of the authentication, null for none; the authentications of this host have none
     */
    public LoginSettings( String loginSource, String loginID, @Nullable Object settings ) {
        this.loginSource = loginSource;
        this.loginID = loginID;
    }

    /**
     * @return the name of the authentication
     */
    public String getLoginSource() {
        return loginSource;
    }

    /**
     * @return the login name
     */
    public String getLoginID() {
        return loginID;
    }
}
