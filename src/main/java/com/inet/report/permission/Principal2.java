package com.inet.report.permission;

import java.io.Serializable;

/**
 * Holds an principal.
 */
public class Principal2 implements Serializable, Comparable
{
    private String name;

    private PrincipalType type;

    /**
     * The key: the name with slashes instead of backslashes, in lower case letters.
     */
    private String key;

    /**
     * Empty Constructor for serialization.
     */
    private Principal2()
    {
    }

    /**
     * Create a principal
     * 
     * @param name The name in it's literal e.g. for persistence.
     * @param type The name type.
     */
    public Principal2( String name, PrincipalType type)
    {
        this.name = name;
        this.type = type;
        // Normalizes the name so comparisons ignore case and slash direction, e.g. "DOMAIN\User"
        // gives "domain/user". Lower-casing uses the default locale.
        this.key = name.replaceAll( "\\\\", "/" ).toLowerCase();
    }

    /**
     * Return the name in it's literal e.g. for persistence.
     * 
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Return the type.
     * 
     * @return the type
     */
    public PrincipalType getType()
    {
        return type;
    }

    /**
     * Two principal are equals if their types are not different and the keys are equal.
     */
    @Override
    public boolean equals( Object o )
    {
        if( o instanceof Principal2 )
        {
            Principal2 p = (Principal2) o;
            // The literal names may differ; only type and normalized key count.
            return p.getType() == getType() && key.equals( p.key );
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Built from the same fields as equals, so equal principals share a hash.
        return key.hashCode() + type.hashCode();
    }

    /**
     * Compare the keys.
     * 
     * @param o the other principal.
     * @return the key comparison for equal types, else users sort before roles.
     */
    public int compareKeys( Principal2 o )
    {
        // Sorts by key within a type, with all users before all roles.
        if( type == o.type )
        {
            return key.compareTo( o.key );
        }
        //put users before roles
        if( type == PrincipalType.USER )
        {
            return -1;
        }
        return 1;
    }

    @Override
    public String toString()
    {
        return type + " " + name;
    }

    @Override
    public int compareTo( Object o )
    {
        // Any argument that is not a Principal2 causes a ClassCastException.
        return compareKeys( (Principal2) o );
    }

    /**
     * Constant principal types: users and roles.
     */
    public enum PrincipalType
    {
                   /**
                    * A user.
                    */
                   USER, 
                   /**
                    * A role.
                    */
                   ROLE 
    }
}
