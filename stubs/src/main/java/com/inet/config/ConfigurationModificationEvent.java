// Stand-in for the platform's interface com.inet.config.ConfigurationModificationEvent (the maker's platform is not served by any registry).
// The project's ConfigListEvent implements it.
package com.inet.config;

import java.util.List;

/**
 * A change of values of a configuration.
 */
public interface ConfigurationModificationEvent extends ConfigurationChangeEvent {

    /**
     * @return the keys of the changed values
     */
    List<String> getChangedKeys();
}
