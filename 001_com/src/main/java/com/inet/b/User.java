package com.inet.b;

import java.io.Serializable;

import javax.annotation.Nullable;

import com.inet.a.PluginApi;

/**
 * Representation of a user account. It is serializable.
 *
 */
@PluginApi
public interface User extends Serializable {

    /**
     * Return the user name. This string should not maintain any other authentication information!
     *
     * @return user name of this user, can be NULL
     */
    @Nullable
    public String getName();

    /**
     * Check if the current user is in a special role.
     *
     * @param role single role
     * @return true, if the user has this role
     */
    public boolean isInRole(String role);

    /**
     * If this {@link User} is temporary and should not be added to the list of known users.
     *
     * @return true if temporary
     */
    public abstract boolean isTemporary();

    /**
     * Return if the current user has normally no valid login and "Anonymous" is not a real user.
     *
     * @return true, if anonymous
     */
    boolean isAnonymous();

}
