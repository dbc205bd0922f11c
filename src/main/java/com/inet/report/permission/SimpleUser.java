package com.inet.report.permission;

import com.inet.b.User;

/**
 * A user that is known only by its name.
 */
public class SimpleUser implements User
{
    private final String username;

    /**
     * @param username the name of the user
     */
    public SimpleUser( String username )
    {
        this.username = username;
    }

    /**
     * @see com.inet.b.User#getName()
     */
    @Override
    public String getName()
    {
        return username;
    }

    /**
     * @see com.inet.b.User#isInRole(java.lang.String)
     */
    @Override
    public boolean isInRole( String role )
    {
        // This user has no roles.
        return false;
    }

    /**
     * @see com.inet.b.User#isAdministrator()
     */
    @Override
    public boolean isAdministrator()
    {
        // Never an administrator, so PermissionChecker always applies URL restrictions and
        // permission checks to it.
        return false;
    }

    @Override
    public boolean isTemporary(){
        // Never added to the list of known users.
        return true;
    }

    @Override
    public boolean isAnonymous(){
        return false;
    }
}
