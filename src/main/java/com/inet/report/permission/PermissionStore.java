package com.inet.report.permission;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Store the permissions and allows easy access.
 */
public class PermissionStore implements Serializable
{

    /**
     * Holds one flags object per principal, looked up by Principal2 equality.
     */
    private HashMap<Principal2, PermissionFlags> flags;

    /**
     * Create a new store for permissions
     */
    public PermissionStore()
    {
        flags = new HashMap<>();
    }

    /**
     * The name of all registered users.
     *
     * @return the names
     */
    public Set<Principal2> getPrincipals()
    {
        // This is the map's live key set, so removing from it removes the principal from the
        // store.
        return flags.keySet();
    }

    /**
     * Get the set of principals by there type.
     *
     * @param principalType the principal type
     * @return the set of principals with the given type
     */
    public Set<Principal2> getPrincipalsByType( Principal2.PrincipalType principalType )
    {
        // Returns a new set, which later changes to the store do not affect.
        Set<Principal2> principals = flags.keySet();
        Set<Principal2> principalsByType = new HashSet<>();
        for( Principal2 next : principals )
        {
            if( next.getType() == principalType )
            {
                principalsByType.add( next );
            }
        }
        return principalsByType;
    }

    /**
     * Get a permission flag.
     *
     * @param user The user object for which the permission is
     * @param permission The permission to retrieve.
     * @return the enabled flag of the permission. If null is returned the
     *         permission inherits the permission from the underlying
     *         roles.
     */
    public Boolean getFlag( Principal2 user, Permission permission )
    {
        // An unknown principal gives null, the same as an inherited flag.
        PermissionFlags flags = this.flags.get( user );
        if( flags != null )
        {
            return flags.get( permission );
        }
        return null;
    }

    /**
     * Set a permission flag.
     *
     * @param user The user object for which the permission is set.
     * @param permission The permission to set.
     * @param flag the enabled flag of the permission. If null is set the
     *            permission inherits the permission from the underlying
     *            roles.
     */
    public void setFlag( Principal2 user, Permission permission, Boolean flag )
    {
        // Flags are created on demand, so setting even a null flag registers the principal.
        PermissionFlags flags = this.flags.get( user );
        if( flags == null )
        {
            flags = new PermissionFlags();
            putFlags( user, flags );
        }
        flags.set( permission, flag );
    }

    /**
     * Associates a principal with permission flags.
     *
     * @param user The principal
     * @param flags The flags.
     */
    public void putFlags( Principal2 user, PermissionFlags flags )
    {
        // Replaces any flags held for an equal principal. The parser keeps writing to the object
        // passed here after the call.
        this.flags.put( user, flags );
    }

    /**
     * Get the permission flag instance for a principal.
     *
     * @param user The principal
     * @return The flags.
     */
    public PermissionFlags getFlags( Principal2 user )
    {
        return flags.get( user );
    }

    /**
     * Get the map which associates a principal with permission flags.
     *
     * @return The map.
     */
    public HashMap<Principal2, PermissionFlags> getFlagMap()
    {
        // Returns the live map, not a copy. Changes made through it change the store.
        return flags;
    }

    /**
     * Remove a principal with all registered flags.
     *
     * @param user the principal
     */
    public void removePrincipal( Principal2 user )
    {
        flags.remove( user );
    }

    /**
     * @param user the principal
     * @return true if any register exists.
     */
    public boolean containsPrincipal( Principal2 user )
    {
        return flags.containsKey( user );
    }

}
