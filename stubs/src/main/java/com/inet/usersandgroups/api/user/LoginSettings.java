// Stand-in for the platform's class com.inet.usersandgroups.api.user.LoginSettings (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.user;

import javax.annotation.Nullable;

/**
 * A login of a user account: the name of the authentication and the login name in it.
 */
public class LoginSettings {

    private String loginSource;

    private String loginID;

    private Object settings;

    /**
     * For the reading from JSON (the stored logins of an account).
     */
    private LoginSettings() {
    }

    /**
     * @param loginSource the name of the authentication, for example "system"
     * @param loginID the login name
     * @param settings settings of the authentication, null for none; the sign-in stand-in keeps the password here
     */
    public LoginSettings( String loginSource, String loginID, @Nullable Object settings ) {
        this.loginSource = loginSource;
        this.loginID = loginID;
        this.settings = settings;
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

    /**
     * @return the settings of the authentication, null for none
     */
    @Nullable
    public Object getSettings() {
        return settings;
    }
}
