// Stand-in for the platform's sign-in service "system" (the maker's platform is not served by any registry).
// A plain stand-in: a user signs in with the name and password of a "system" login of an account of the user store
// (UserManager), by the login form or by HTTP basic authentication.
package com.inet.authentication;

import com.inet.b.AuthenticationMethod;
import com.inet.b.GroupProvider;
import com.inet.b.User;
import com.inet.b.a.BasicAuthentication;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The login provider of the accounts of the user store.
 */
public class SystemAuthentication implements AuthenticationMethod {

    /** The name of the login source of the accounts. */
    public static final String NAME = "system";

    @Override
    @Nonnull
    public String name() {
        return NAME;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    /**
     * {@inheritDoc} Gives a user that is not signed in yet; it signs in with {@code formLogin} or {@code login}
     * (HTTP basic authentication).
     */
    @Override
    public User authenticate( HttpServletRequest request, boolean automatic ) {
        return new SystemUser();
    }

    @Override
    @Nonnull
    public String getDisplayName( Locale locale ) {
        return "System";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String localize( String message, Locale locale ) {
        return message;
    }

    /** The sign-in stand-in has no login URL to check. */
    @Override
    public String validate( String value, Locale locale ) {
        return null;
    }

    @Override
    public GroupProvider getGroupProvider() {
        return null;
    }

    /**
     * The user of a session, without name until the sign-in.
     */
    static class SystemUser extends BasicAuthentication {

        private String name;

        private boolean administrator;

        /**
         * {@inheritDoc} The parameters "username" and "password" of the request are checked.
         */
        @Override
        public boolean formLogin( HttpServletRequest request, HttpServletResponse response ) {
            String user = request.getParameter( "username" );
            String password = request.getParameter( "password" );
            return user != null && password != null && checkCredentials( user, password, request, response );
        }

        @Override
        protected boolean checkCredentials( @Nonnull String username, @Nonnull String password, @Nonnull HttpServletRequest request,
                                            @Nonnull HttpServletResponse response ) {
            UserManager users = UserManager.getInstance();
            UserAccount account = users.findActiveUserAccount( NAME, username );
            String stored = account == null ? null : users.getLoginSettings( account.getID(), NAME, username );
            if( stored == null || !MessageDigest.isEqual( stored.getBytes( StandardCharsets.UTF_8 ), password.getBytes( StandardCharsets.UTF_8 ) ) ) {
                return false;
            }
            name = username;
            administrator = account.getAccountType() == UserAccountType.Administrator;
            return true;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isInRole( String role ) {
            return false;
        }

        @Override
        public boolean isTemporary() {
            return false;
        }

        @Override
        public boolean isAdministrator() {
            return administrator;
        }
    }
}
