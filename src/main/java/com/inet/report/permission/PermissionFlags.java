package com.inet.report.permission;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Contains a map of permission flags
 *
 */
public class PermissionFlags implements Serializable
{
    /**
     * A permission missing from the map, or mapped to null, reports its default value.
     */
    private HashMap<Permission, Boolean> flags = new HashMap<>();

    public PermissionFlags()
    {
    }

    public PermissionFlags( PermissionFlags flags )
    {
        if( flags != null )
        {
            // The entries are copied, so later changes to either object do not affect the other. A
            // null source gives an empty set of flags.
            this.flags.putAll( flags.flags );
        }
    }

    /**
     * @param flag {@link Permission} that is granted
     * @param value boolean if the {@link Permission} is granted
     */
    public void set( Permission flag, Boolean value )
    {
        this.flags.put( flag, value );
    }

    /**
     * @param flag the {@link Permission}
     * @return boolean if the {@link Permission} is granted, the default value of the flag if it is not set
     */
    public Boolean get( Permission flag )
    {
        Boolean value = flags.get( flag );
        if( value == null )
        {
            return flag.getDefaultValue();
        }
        return value;
    }

    /**
     * return all flags that are set
     *
     * @return {@link Set} with {@link Permission}
     */
    public Set<Permission> getFlagKeys()
    {
        // This includes flags explicitly set to their default value. It is a live view of the map.
        return this.flags.keySet();
    }

    /**
     * Returns true if all flags are default
     */
    public boolean isEmpty()
    {
        if( !this.flags.isEmpty() )
        {
            for( Map.Entry<Permission, Boolean> entry : this.flags.entrySet() )
            {
                // A flag explicitly set to its default still counts as empty.
                if( entry.getKey().getDefaultValue() != entry.getValue() )
                {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == null || obj.getClass() != this.getClass() )
        {
            return false;
        }

        PermissionFlags other = (PermissionFlags)obj;
        // The union of keys is compared through get, so a flag missing on one side compares as its
        // default. {} therefore equals {P=default of P}.
        HashMap<Permission, Boolean> map = new HashMap<>();
        map.putAll( this.flags );
        map.putAll( other.flags );
        for( Permission perm : map.keySet() )
        {
            if( !this.get( perm ).equals( other.get( perm ) ) )
            {
                return false;
            }
        }
        return true;
    }

}
