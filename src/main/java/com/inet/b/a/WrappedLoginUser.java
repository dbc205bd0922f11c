/*
 * Wraps a LoginUser and passes most calls through unchanged. It caches the first non-null name,
 * and until a name exists it treats the user as having no roles and as not temporary. Form login
 * is refused at this level rather than passed on.
 */
package com.inet.b.a;

import com.inet.b.LoginUser;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.b.ErrorHandler2;

/**
 * This can be used to wrap a {@link LoginUser} and overwrite the behavior, so creating a simple extended
 * {@link LoginUser} is possible.
 *
 */
public class WrappedLoginUser implements LoginUser {

    private final LoginUser userImpl;
    /**
     * True once a non-null name has been cached; after that the delegate's name is no longer read.
     */
    private boolean resolved;
    private String cachedName;

    /**
     * A {@link LoginUser} implementation that wraps another {@link LoginUser}.
     *
     * @param userToWrap a login user implementation
     */
    public WrappedLoginUser(@Nonnull LoginUser userToWrap) {
        this.userImpl = userToWrap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        if (!resolved) {
            cachedName = userImpl.getName();
            // A null name is not cached, so each call asks again until login succeeds. Example:
            // the delegate gives null, then u; the calls return null, then u, and u from then on
            // even if the delegate's name changes.
            resolved = cachedName != null;
        }
        return cachedName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInRole(String roleName) {
        // Before login no role is granted, whatever the delegate would answer.
        if (getName() == null) {
            return false;
        }
        return userImpl.isInRole(roleName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTemporary() {
        if (getName() == null) {
            return false;
        }
        return userImpl.isTemporary();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void challenge(HttpServletRequest request, HttpServletResponse response, Properties loginProperties,
                          ErrorHandler2 errorHandler) {
        userImpl.challenge(request, response, loginProperties, errorHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean login(HttpServletRequest request, HttpServletResponse response) {
        return userImpl.login(request, response);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean formLogin(HttpServletRequest request, HttpServletResponse response) {
        // Always false, and the delegate is not called.
        return false; // not possible on this level
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Wrapped " + userImpl.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAutoLoginAllowed(boolean autoLoginAllowed) {
        userImpl.setAutoLoginAllowed(autoLoginAllowed);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSessionLogin() {
        return userImpl.isSessionLogin();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAnonymous() {
        return userImpl.isAnonymous();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAdministrator() {
        return userImpl.isAdministrator();
    }

    /**
     * @return the wrapped {@link LoginUser}
     */
    public LoginUser getDelegate() {
        // Returns the instance given to the constructor, for access to its own methods.
        return userImpl;
    }

}
