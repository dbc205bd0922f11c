/*
 * Requires login when either the system permission setting or the permission setting is on, and
 * always allows automatic login.
 */
package com.inet.b.a;

import com.inet.config.ConfigValue;
import com.inet.report.config.d.b.defaults.ConfigProperty;

/**
 * Default Policy, which is based on the global security enabled configuration.
 *
 */
public class DefaultPermissionPolicy implements PermissionPolicy {

    /**
     * Configuration of the system permission
     */
    protected static final ConfigValue<Boolean> systemPermissionEnabled =
        new ConfigValue<>(ConfigProperty.systemPermissionEnabled);

    private static final ConfigValue<Boolean> permissionEnabled =
        new ConfigValue<>(ConfigProperty.permissionEnabled);

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLoginRequired() {
        // Example: system permission off and permission on gives true; only both settings off let
        // requests through without login.
        return systemPermissionEnabled.get() || permissionEnabled.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAutoLoginAllowed() {
        return true;
    }

}
