// Stand-in for the platform's class com.inet.config.structure.provider.ConfigStructureSettings (the maker's platform is not served by any registry).
package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The values of a configuration together with the values changed but not yet saved, as seen by one client.
 */
public class ConfigStructureSettings {

    private final Configuration configuration;

    private final Locale locale;

    private final Map<String, String> properties;

    /**
     * @param configuration the configuration
     * @param locale the locale of the client
     * @param properties the changed values, can be null
     */
    public ConfigStructureSettings( Configuration configuration, Locale locale, @Nullable Map<String, String> properties ) {
        this.configuration = configuration;
        this.locale = locale;
        this.properties = properties;
    }

    /**
     * @param key the key
     * @return the changed value, else the value of the configuration
     */
    public String getValue( String key ) {
        if( properties != null && properties.containsKey( key ) ) {
            return properties.get( key );
        }
        return configuration.get( key );
    }

    /**
     * @param key the key
     * @return the changed value, else the value of the configuration, else the default
     */
    public String getValue( ConfigKey key ) {
        String value = getValue( key.getKey() );
        return value != null ? value : key.getDefault();
    }

    /**
     * @return the license keys
     */
    public String getLicenseKey() {
        return getValue( ConfigKey.LICENSEKEY );
    }

    /**
     * @return the locale of the client
     */
    public Locale getLocale() {
        return locale;
    }
}
