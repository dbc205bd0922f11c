// Stand-in for the platform's class com.inet.config.provider.CustomConfigurationProvider (the maker's platform is not served by any registry).
package com.inet.config.provider;

import com.inet.config.ConfigurationManagerImplBase;

/**
 * A configuration provider whose configurations are in a manager of its own, reachable below a path of the server.
 */
public abstract class CustomConfigurationProvider implements ConfigurationProvider {

    private final String applicationKey;

    private final String contextPath;

    private final ConfigurationManagerImplBase manager;

    /**
     * @param applicationKey the key of the application
     * @param contextPath the path below which the configuration is reachable
     * @param manager the manager of the configurations
     */
    protected CustomConfigurationProvider( String applicationKey, String contextPath, ConfigurationManagerImplBase manager ) {
        this.applicationKey = applicationKey;
        this.contextPath = contextPath;
        this.manager = manager;
    }
}
