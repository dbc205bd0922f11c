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
     * @see com.inet.b.User#getUserName()
     */
    @Override
    public String getUserName()
    {
        return username;
    }

    /**
     * @see com.inet.b.User#checkPassword(java.lang.String)
     */
    @Override
    public boolean checkPassword( String password )
    {
        // No password ever matches, so this user cannot log in by password.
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
    public boolean isValid(){
        // Always valid.
        return true;
    }
}
