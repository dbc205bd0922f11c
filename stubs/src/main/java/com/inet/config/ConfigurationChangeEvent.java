// Stand-in for the platform's interface com.inet.config.ConfigurationChangeEvent (the maker's platform is not served by any registry).
// The project's ConfigEvent implements it.
package com.inet.config;

/**
 * A change of a configuration.
 */
public interface ConfigurationChangeEvent {

    /**
     * @return true if the changed configuration is the current one
     */
    boolean isCurrentConfiguration();

    /**
     * @return the type of the change, 2 for changed values, see {@link ConfigurationModificationEvent}
     */
    int getType();
}
