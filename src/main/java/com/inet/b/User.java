/*
 * Describes a user account of the plugin API: a nullable name, role checks and flags for
 * temporary, anonymous and administrator accounts. Only the query signature has a default body,
 * and it is built from getName, so an implementation that returns a different name also changes
 * its cache keys.
 */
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

    /**
     * Return if this user is an administrator, for whom the permission checks are skipped.
     *
     * @return true, if administrator
     */
    boolean isAdministrator();

    /**
     * Return the signature of this user that is added to cache keys of queries, so that users do not share the
     * results of user dependent reports.
     *
     * @return the signature or NULL if the user has no name
     */
    @Nullable
    default String getQuerySignature() {
        // A name such as sales gives the signature user=sales, while a null name gives a null
        // signature rather than user=null.
        String name = getName();
        return name == null ? null : "user=" + name;
    }

}
