package com.inet.report.permission;

import java.io.Serializable;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * A permission of the reporting server, registered by its key.
 */
public class Permission implements Serializable
{
    /**
     * Must stay declared before the constants below. Their constructors register into this map
     * during class initialization, and a later declaration would leave it null at that point.
     */
    private static final HashMap<String, Permission> registry = new HashMap<String, Permission>();

    /**
     * Permission to access the configuration.
     */
    public static final Permission CONFIGURATION = new Permission( "configuration", "Permissions.configuration",
        Boolean.FALSE, false );

    /**
     * Permission to access the data sources.
     */
    public static final Permission DATASOURCE = new Permission( "datasource", "Permissions.datasource", Boolean.FALSE,
        false );

    /**
     * Permission to access the remote designer interface.
     */
    public static final Permission INTERFACE_REMOTE_DESIGNER = new Permission( "interface_remotedesigner",
        "Permissions.interface.remotedesigner", Boolean.FALSE, true );

    /**
     * Permission to access the XML-RPC interface.
     */
    public static final Permission INTERFACE_XMLRPC = new Permission( "interface_xmlrpc",
        "Permissions.interface.xmlrpc", Boolean.FALSE, true );

    private String key;

    private Boolean defaultValue;

    private String displayName;

    private boolean restricted;

    /**
     * Construct this object for serialization. Everything will be null except the key, which is empty.
     */
    private Permission()
    {
        // Used only for serialization. The instance is not registered.
        key = "";
    }

    /**
     * Construct a key without display name and default value. The permission is not registered.
     * 
     * @param key the key
     */
    Permission( String key )
    {
        // Display name and default value stay null and restricted stays false, so toString returns
        // null for such a permission.
        this.key = key;
    }

    /**
     * @param key The Key-String
     * @param displayName The display name Key
     * @param defaultValue the default value
     * @param restricted if true the permission can be restricted by environment
     */
    Permission( String key, String displayName, Boolean defaultValue, boolean restricted )
    {
        this.key = key;
        this.defaultValue = defaultValue;
        this.displayName = displayName;
        this.restricted = restricted;
        // A duplicate key throws after the fields are set but before registration. For the static
        // constants this fails class initialization.
        if( registry.containsKey( key ) )
        {
            // to discover keys earlier
            throw new IllegalStateException( "Key already exists: " + key );
        }
        registry.put( key, this );
    }

    /**
     * Returns all registered permissions.
     * 
     * @return The list of all available Permissions by the internal registry.
     */
    @Nonnull
    public static Permission[] all()
    {
        // Returns a new array in HashMap order, which is unspecified.
        return registry.values().toArray( new Permission[0] );
    }

    /**
     * Retrieves the registered <code>Permission</code> for the key.
     * 
     * @param key name as in {@link #getKey()}.
     * @return The permission connected to key.
     * @throws IllegalArgumentException If no Permission with that key was found.
     */
    @Nonnull
    public static Permission forKey( String key ) throws IllegalArgumentException
    {
        // A null or unknown key both end in IllegalArgumentException.
        Permission perm = registry.get( key );
        if( perm == null )
        {
            throw new IllegalArgumentException( "No Permission " + key );
        }
        return perm;
    }

    /**
     * Return the key to be displayed to the user.
     * 
     * @return the key
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * If the permission is restricted by the environment.
     * 
     * @return true if restricted.
     */
    public boolean isRestricted()
    {
        return restricted;
    }

    /**
     * The key.
     * 
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * The default Value for the key.
     *
     * @return the default value, null if no default value.
     */
    public Boolean getDefaultValue()
    {
        return defaultValue;
    }

    @Override
    public String toString()
    {
        return displayName;
    }

    @Override
    public boolean equals( Object o )
    {
        if( o == null )
        {
            return false;
        }
        if( o.getClass() != getClass() )
        {
            // only the exact same class is equal
            return false;
        }
        // Only the key decides equality. Display name, default value and restriction are ignored,
        // matching hashCode.
        return key.equals( ( (Permission) o ).key );
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }
    
    /**
     * Registers the permissions whose keys are not yet registered.
     * 
     * @param newPermissions The new Permissions to add.
     */
    public static void register(Permission[] newPermissions)
    {
        for(Permission p : newPermissions)
        {
            // Existing keys win. A later permission with the same key is silently ignored, unlike
            // the constructor, which throws.
            if(!registry.containsKey( p.getKey() ))
            {
                registry.put( p.getKey(), p );
            }
        }
    }
}
