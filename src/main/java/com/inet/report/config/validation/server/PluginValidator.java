/*
 * Hands the value to the AuthenticationMethod plugin extension whose name equals the login type
 * configured in the property's context. If that method is enabled, its own validate result is
 * returned. A disabled method, or no matching method, accepts the value.
 */
package com.inet.report.config.validation.server;

import com.inet.b.AuthenticationMethod;
import com.inet.plugin.PluginManager;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.properties.NullSafeStrings;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.error.Messages;

/**
 * A {@link Validator} which validates if a complex plugin setting is valid.
 */
public class PluginValidator implements Validator<String> {

    @Override
    public String validate( Property<String> property ) {
        String value = property.getValue();
        String loginType = NullSafeStrings.findProperty( property.getContext(),
                ConfigProperty.permissionLoginType ).getValueAsString();
        PluginManager pm = PluginManager.getInstance();
        for( AuthenticationMethod m : pm.getExtensions( AuthenticationMethod.class ) ) {
            // The first extension with a matching name decides the result; any later ones are not
            // consulted.
            if( m.name().equals( loginType ) ) {
                // we found our method
                if( m.isEnabled() ) {
                    return m.validate( value, Messages.getLocale() );
                }
                return null;
            }
        }
        // not found, OK here
        return null;
    }

}
