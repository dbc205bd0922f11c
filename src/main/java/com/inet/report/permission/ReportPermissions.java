package com.inet.report.permission;

import com.inet.b.User;
import com.inet.b.a.RequestFilter;
import com.inet.lib.layout2.TextUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Class that specifies which roles or users have access permissions on a set of report filenames.
 */
public class ReportPermissions
{
    /**
     * identifies the RolePermission type
     *
     * @see #addPermission(java.lang.String, int, java.lang.String, int)
     * @see #removePermission(java.lang.String, int, java.lang.String, int)
     */
    static final int ROLE_TYPE = 1;

    /**
     * identifies the UserPermissions type
     *
     * @see #addPermission(java.lang.String, int, java.lang.String, int)
     * @see #removePermission(java.lang.String, int, java.lang.String, int)
     */
    static final int USER_TYPE = 2;

    /**
     * Maps patterns to PatternAccess objects
     */
    private Hashtable<String, PatternAccess> patterns = new Hashtable<String, PatternAccess>();

    /**
     * Adds a pattern to the set of patterns. If the pattern already exists nothing is done
     *
     * @param pattern the pattern to add, not null
     */
    public void addPattern( String pattern )
    {
        // Hashtable rejects null keys, so a null pattern is turned away here with a clearer
        // message.
        if( pattern == null )
        {
            throw new IllegalArgumentException( "parameter Pattern: Could not be null." ); //$NON-NLS-1$
        }
        // An existing pattern keeps its role and user entries; adding it again does not reset
        // them.
        if( !patterns.containsKey( pattern ) )
        {
            PatternAccess patblen = new PatternAccess();
            patterns.put( pattern, patblen );
        }
    }

    /**
     * Removes a pattern from the set of patterns. If the pattern does not exists nothing is done
     *
     * @param pattern
     *            the pattern to remove, not null
     */
    public void removePattern( String pattern )
    {
        // A null pattern makes the Hashtable throw a NullPointerException here.
        patterns.remove( pattern );
    }

    /**
     * @return true if the specified pattern already exists or false otherwise
     */
    public boolean hasPattern( String pattern )
    {
        return patterns.containsKey( pattern );
    }

    /**
     * Adds a role, together with its permission bits, to the pattern
     *
     * @param pattern the pattern in which the role should be added to
     * @param roleName the name of the role
     * @param permitBits sets the permission for the role
     */
    public void addRolePermission( String pattern, String roleName, int permitBits )
    {
        addPermission( pattern, ROLE_TYPE, roleName, permitBits );
    }

    /**
     * Adds a user, together with its permission bits, to the pattern
     *
     * @param pattern the pattern in which the user should be added to
     * @param userName the name of the user
     * @param permitBits sets the permission for the user
     */
    public void addUserPermission( String pattern, String userName, int permitBits )
    {
        addPermission( pattern, USER_TYPE, userName, permitBits );
    }

    /**
     * Adds a role or user, together with its permission bits, to the pattern. If the pattern does not exist it is
     * created. If the type is neither <code>ROLE_TYPE</code> nor <code>USER_TYPE</code> no permission is added.
     *
     * @param pattern the pattern in which the RoleUser should be added to
     * @param entityType Specifies if the RoleUserName is User or Role. Possible values <code>ROLE_TYPE</code> or
     *            <code>USER_TYPE</code>
     * @param roleUserName the name of the RoleUser
     * @param permitBits sets the permission for the pattern
     */
    void addPermission( String pattern, int entityType, String roleUserName, int permitBits )
    {
        if( pattern == null )
        {
            throw new IllegalArgumentException();
        }
        // The pattern is created before the type and bits are looked at. A call with bits 0 or an
        // unknown type still leaves an empty pattern behind.
        PatternAccess entry = patterns.get( pattern );
        if( entry == null )
        {
            entry = new PatternAccess();
            patterns.put( pattern, entry );
        }
        if( entityType == ROLE_TYPE )
        {
            entry.addRoleBits( roleUserName, permitBits );
        }
        else if( entityType == USER_TYPE )
        {
            entry.addUserBits( roleUserName, permitBits );
        }
    }

    /**
     * Removes a role, together with its permission bits, from a pattern
     *
     * @param pattern the pattern from which the role should be removed from
     * @param roleName the name of the role
     * @param permitBits the permission bits to remove
     */
    public void removeRolePermission( String pattern, String roleName, int permitBits )
    {
        removePermission( pattern, ROLE_TYPE, roleName, permitBits );
    }

    /**
     * Removes a user, together with its permission bits, from a pattern.
     *
     * @param pattern the pattern from which the user should be removed from
     * @param userName the name of the user
     * @param permitBits the permission bits to remove
     */
    public void removeUserPermission( String pattern, String userName, int permitBits )
    {
        removePermission( pattern, USER_TYPE, userName, permitBits );
    }

    /**
     * Removes a role or user, together with its permission bits, from a pattern. A pattern without any entries left is
     * removed.
     *
     * @param pattern the pattern from which the RoleUser should be removed from
     * @param entityType Specifies if the RoleUserName is User or Role. Possible values <code>ROLE_TYPE</code> or
     *            <code>USER_TYPE</code>
     * @param roleUserName the name of the RoleUser
     * @param permitBits the permission bits to remove
     */
    void removePermission( String pattern, int entityType, String roleUserName, int permitBits )
    {
        PatternAccess entry = patterns.get( pattern );
        if( entry == null )
        {
            return;
        }

        // Both remove methods ignore bits 0 and names that are not present.
        if( entityType == ROLE_TYPE )
        {
            entry.removeRoleBits( roleUserName, permitBits );
        }
        else if( entityType == USER_TYPE )
        {
            entry.removeUserBits( roleUserName, permitBits );
        }
        // This runs even when nothing was removed. An empty pattern made by addPattern is
        // therefore dropped by any removePermission call on it.
        if( entry.entryCount() == 0 )
        {
            patterns.remove( pattern );
        }
    }

    @Override
    public String toString()
    {
        // This is a debug listing. It does not match the file format that PermissionXmlHandler
        // writes and reads.
        String lbuffer = new String();
        for( String pattern : patterns.keySet() )
        {
            lbuffer = lbuffer + "<reports pattern=" + pattern + ">\n";
            PatternAccess blen = patterns.get( pattern );
            for( String username : blen.getUserNames() )
            {
                lbuffer += "   <type=user ";
                lbuffer += "name=" + username + " ";
                lbuffer += "permission=" + blen.getUserBits( username ) + ">\n";
            }
            for( String rolename : blen.getRoleNames() )
            {
                lbuffer += "   <type=role ";
                lbuffer += "name=" + rolename + " ";
                lbuffer += "permission=" + blen.getRoleBits( rolename ) + ">\n";
            }
        }
        return lbuffer;

    }

    public String[] getPatterns()
    {
        // The array is a snapshot of the keys. Its order follows the Hashtable and is not
        // specified.
        String[] grps = new String[patterns.size()];
        patterns.keySet().toArray( grps );
        return grps;
    }

    public int getUserPermission( String pattern, String userName )
    {
        PatternAccess entry = patterns.get( pattern );
        if( entry == null )
        {
            // An unknown pattern and an unknown name both yield 0, the same as no permission.
            return 0;
        }
        return entry.getUserBits( userName );
    }

    public int getRolePermission( String pattern, String roleName )
    {
        PatternAccess entry = patterns.get( pattern );
        if( entry == null )
        {
            return 0;
        }
        return entry.getRoleBits( roleName );
    }

    public String[] getRoles( String pattern )
    {
        PatternAccess entry = patterns.get( pattern );
        if( entry == null )
        {
            // An unknown pattern yields an empty array, so this method never returns null.
            entry = new PatternAccess();
        }
        Set<String> set = entry.getRoleNames();
        String[] strings = new String[set.size()];
        return set.toArray( strings );
    }

    public String[] getUsers( String pattern )
    {
        PatternAccess entry = patterns.get( pattern );
        if( entry == null )
        {
            entry = new PatternAccess();
        }
        Set<String> set = entry.getUserNames();
        String[] strings = new String[set.size()];
        return set.toArray( strings );
    }

    /**
     * This class holds the permission bits of the roles and users of one pattern
     */
    class PatternAccess
    {
        /**
         * Maps user names to permission bits
         */
        private Hashtable<String, Integer> userPermissions = new Hashtable<String, Integer>();

        /**
         * Maps role names to permission bits
         */
        private Hashtable<String, Integer> rolePermissions = new Hashtable<String, Integer>();

        /**
         * removes all roles from the RolePermission
         */
        public void clearRoles()
        {
            rolePermissions.clear();
        }

        /**
         * adds to the userPermissions white list the userName together with the permitBits
         *
         * @param userName the name of the user
         * @param bits permit bits
         */
        public void addUserBits( String userName, int bits )
        {
            // Bits 0 are ignored so that no entry ever holds 0, which keeps entryCount equal to
            // the number of names with some permission.
            if( bits == 0 )
            {
                return;
            }
            int lbits = 0;
            if( userPermissions.containsKey( userName ) )
            {
                lbits = userPermissions.get( userName ).intValue();
            }
            // Bits accumulate. Adding EXECUTE (1) and then READ (4) stores 5.
            lbits |= bits;
            Integer lbb = new Integer( lbits );
            userPermissions.put( userName, lbb );

        }

        /**
         * adds to the rolePermissions white list the roleName together with the permitBits
         *
         * @param roleName the name of the role
         * @param bits permit bits
         */
        public void addRoleBits( String roleName, int bits )
        {
            if( bits == 0 )
            {
                return;
            }
            int lbits = 0;
            if( rolePermissions.containsKey( roleName ) )
            {
                lbits = rolePermissions.get( roleName ).intValue();
            }
            lbits |= bits;
            rolePermissions.put( roleName, new Integer( lbits ) );
        }

        /**
         * gets the permission bits of the desired roleName
         *
         * @param roleName The role for which bits should be returned
         * @return permit bits, 0 (no bits set) if the roleName is not in the roleList of this RolePermission
         */
        public int getRoleBits( String roleName )
        {
            // A missing role gives 0, meaning no permission.
            if( rolePermissions.get( roleName ) == null )
            {
                return 0; //no permission
            }
            return rolePermissions.get( roleName ).intValue();
        }

        /**
         * gets the permission bits of the desired userName
         *
         * @param userName The name of the user for which the permission bits should be returned
         * @return the permission bits, 0 (no bits set) if the userName is not in the userList of this RolePermission
         */
        public int getUserBits( String userName )
        {
            if( userPermissions.get( userName ) == null )
            {
                return 0;
            }
            return userPermissions.get( userName ).intValue();
        }

        /**
         * removes from the rolePermission list the rolename and its permit bits
         *
         * @param roleName the name of the role which should be removed
         * @param bits the permission bits to remove
         */
        public void removeRoleBits( String roleName, int bits )
        {
            if( bits == 0 )
            {
                return;
            }
            if( rolePermissions.containsKey( roleName ) )
            {
                int lbits = rolePermissions.get( roleName ).intValue();
                // Only the given bits are cleared. For example, 7 & ~2 = 5 leaves READ and
                // EXECUTE.
                lbits &= ~bits;
                // The entry is removed at 0 so that entryCount can reach 0 and removePermission
                // can drop the pattern.
                if( lbits == 0 ) // no permission left
                {
                    rolePermissions.remove( roleName );
                }
                else
                {
                    //permission left
                    rolePermissions.put( roleName, new Integer( lbits ) );
                }
            }
        }

        /**
         * This is the live key view of the map, so changes to the map show up in it. Callers in
         * this class copy it into arrays.
         */
        public Set<String> getUserNames()
        {
            return userPermissions.keySet();
        }

        public Set<String> getRoleNames()
        {
            return rolePermissions.keySet();
        }

        /**
         * This counts names in both maps. It is 0 only when the pattern grants nothing to anyone.
         */
        public int entryCount()
        {
            return userPermissions.size() + rolePermissions.size();
        }

        /**
         * removes from the user permission list the desired username
         *
         * @param userName the name of the user, which should be removed from the list
         * @param bits the permission bits to remove
         */
        public void removeUserBits( String userName, int bits )
        {
            if( bits == 0 )
            {
                return;
            }
            if( userPermissions.containsKey( userName ) )
            {
                int lbits = userPermissions.get( userName ).intValue();
                lbits &= ~bits;
                if( lbits == 0 ) // no permission left
                {
                    userPermissions.remove( userName );
                }
                else
                { //permission left
                    userPermissions.put( userName, new Integer( lbits ) );

                }
            }
        }
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof ReportPermissions )
        {
            ReportPermissions rp = (ReportPermissions)obj;
            String[] patts = rp.getPatterns();
            String[] mypatts = this.getPatterns();
            // Equal pattern counts, together with every pattern of obj being present here, mean
            // both hold the same pattern set.
            if( patts.length != mypatts.length )
            {
                return false;
            }
            for( int i = 0; i < patts.length; i++ )
            {
                if( !hasPattern( patts[i] ) )
                {
                    return false;
                }
                //test users
                String[] userNames = rp.getUsers( patts[i] );
                String[] userNamesMy = this.getUsers( patts[i] );
                if( userNames.length != userNamesMy.length )
                {
                    return false;
                }
                PatternAccess pa = patterns.get( patts[i] );
                for( int j = 0; j < userNamesMy.length; j++ )
                {
                    // Equal counts plus every name here having the same bits in obj means the name
                    // sets match.
                    if( !pa.userPermissions.containsKey( userNamesMy[j] ) )
                    {
                        return false;
                    }
                    int bits = this.getUserPermission( patts[i], userNamesMy[j] );
                    if( bits != rp.getUserPermission( patts[i], userNamesMy[j] ) )
                    {
                        return false;
                    }
                }

                String[] roleNames = rp.getRoles( patts[i] );
                String[] roleNamesMy = this.getRoles( patts[i] );
                if( roleNames.length != roleNamesMy.length )
                {
                    return false;
                }
                for( int j = 0; j < roleNamesMy.length; j++ )
                {
                    if( !pa.rolePermissions.containsKey( roleNamesMy[j] ) )
                    {
                        return false;
                    }
                    if( this.getRolePermission( patts[i], roleNamesMy[j] ) != rp.getRolePermission( patts[i],
                        roleNamesMy[j] ) )
                    {
                        return false;
                    }
                }
            }

        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Check if the user has the demanded permission
     *
     * @param user the user
     * @param pattern the pattern which should be acceded
     * @param userName the username which should be acceded
     * @param demandPermission the combination of bits requested
     * @return true only if user has sufficient permission
     */
    public boolean hasPermission( User user, String pattern, String userName, int demandPermission )
    {
        // Every demanded bit must be present. A computed 5 against a demand of 6 gives 5 & 6 = 4,
        // not 6, so the result is false.
        return (computePermission( user, pattern, userName ) & demandPermission) == demandPermission;
    }

    /**
     * Gets the permission for the user.
     *
     * @param user the user
     * @param pattern the name which is matched against the pattern
     * @return the computed permission bits
     * @see #computePermission(User, String, String)
     */
    public int getPermission( User user, String pattern )
    {
        // With an empty user name, patterns that contain '/' are matched against "".
        return computePermission( user, pattern, "" );
    }

    /**
     * Determines the access rights of the user to a report file. More specifically, this method returns the
     * permission bits that the user has on the specified report file.
     *
     * @param user the user, if null 0 is returned
     * @param pattern the name to match with the pattern
     * @param userName the name to match with patterns that contain a '/'
     * @return the access bits the user has to the specified report file
     */
    public int computePermission( User user, String pattern, String userName )
    {
        if( user == null || pattern == null )
        {
            return 0;
        }
        // Both the name and each pattern are lowercased, so matching ignores case.
        pattern = pattern.toLowerCase();
        // userName must not be null; getPermission passes "" for this reason.
        userName = userName.toLowerCase();
        int value = 0;
        String[] patterns = getPatterns();
        int matchesValue = 0;
        //Common rule for all. User and role rules are added later
        for( int i = 0; i < patterns.length; i++ )
        {
            String gr = patterns[i];
            boolean matches;
            // Patterns that contain '/' are matched against userName, and all other patterns
            // against the report name.
            if( gr.indexOf( '/' ) >= 0 )
            {
                matches = TextUtils.matchWildcard( userName, gr.toLowerCase() ).booleanValue();
            }
            else
            {
                matches = TextUtils.matchWildcard( pattern, gr.toLowerCase() ).booleanValue();
            }
            if( matches )
            {
                // Entries named "*" apply to every user, whether they are stored as user or role
                // entries.
                value |= this.getUserPermission( gr, "*" );
                if( this.getRoles( gr ) != null )
                {
                    value |= this.getRolePermission( gr, "*" );
                }
            }
        }
        // 7 is PermissionUtil.ALL (1 | 2 | 4). No rule can add further bits, so the per-user pass
        // is skipped.
        if( value == 7 )
        {
            return 7;
        }
        //User rule. This user was explicit
        for( int i = 0; i < patterns.length; i++ )
        {
            String gr = patterns[i];
            boolean matches;
            if( gr.indexOf( '/' ) >= 0 )
            {
                matches = TextUtils.matchWildcard( userName, gr.toLowerCase() ).booleanValue();
            }
            else
            {
                matches = TextUtils.matchWildcard( pattern, gr.toLowerCase() ).booleanValue();
            }
            if( matches )
            {
                String userString = user.getName();
                if( userString != null )
                {
                    // Stored names are normalized the same way and compared ignoring case, so an
                    // entry matches even when its key differs in form from the login name.
                    String useruc = RequestFilter.normalizePath( userString );
                    int ub = this.getUserPermission( gr, useruc );
                    value |= ub;
                    String[] users = this.getUsers( gr );
                    for( int j = 0; j < users.length; j++ )
                    {
                        if( RequestFilter.normalizePath( users[j] ).equalsIgnoreCase( useruc ) )
                        {
                            value |= this.getUserPermission( gr, users[j] );
                        }
                    }
                }

                String[] roles = this.getRoles( gr );
                if( roles != null )
                {
                    for( int j = 0; j < roles.length; j++ )
                    {
                        String roleName = roles[j];
                        // Role entries count only for roles the user belongs to.
                        if( user.isInRole( roleName ) )
                        {
                            value |= this.getRolePermission( gr, roleName );
                        }
                    }
                }
            }
        }
        // Bits from all matching patterns and rules are ORed together. A matching pattern can
        // grant bits but can never take away bits another pattern grants.
        return value;
    }
}
