package com.inet.report.permission;

import com.inet.config.ConfigValue;
import com.inet.report.config.d.b.defaults.ConfigProperty;

import javax.annotation.Nonnull;

public class PermissionConfig
{

    private static String configName;

    public static PermissionStore instance;

    static
    {
        new ConfigValue( ConfigProperty.systemPermissions )
        {

            // parseValue delegates here, so each parsed config value stores the name and reloads
            // the store. The parsed result is always null.
            protected PermissionStore applyValue( @Nonnull String value ) throws IllegalArgumentException
            {
                configName = value;
                reload();
                return null;
            }

            @Override
            protected Object parseValue( String value ) throws IllegalArgumentException
            {
                return applyValue( value );
            }
        };
    }

    private PermissionConfig()
    {
        // nothing to do
    }

    /**
     * force platform to reload new configured PermissionStore
     */
    private static void reload()
    {
        // The public field is replaced as a whole. Readers keep any store reference they took
        // earlier.
        instance = PermissionHandler.parse( configName );
    }

    /**
     * Create a new Permission and reload the {@link PermissionStore}
     *
     * @param prefix the prefix
     * @param key the key for the permission
     * @param defaultValue the default value
     * @param customizable true if the value should be customizable
     * @return the Permission
     * @see Permission#Permission(String, String, Boolean, boolean)
     */
    public static Permission create( String prefix, String key, Boolean defaultValue, boolean customizable )
    {
        Permission perm = new Permission( prefix, key, defaultValue, customizable );
        // The store is rebuilt once for every permission created.
        reload();
        return perm;
    }
}
