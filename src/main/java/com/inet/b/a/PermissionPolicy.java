package com.inet.b.a;

/**
 * System login policy.
 *
 */
public interface PermissionPolicy {

    /**
     * Reply if the server requires authentication.
     *
     * @return true if a login is required
     */
    public boolean isLoginRequired();

    /**
     * @return true if the auto login is allowed
     */
    public boolean isAutoLoginAllowed();

}
