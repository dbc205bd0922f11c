// Stand-in for the platform's interface com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.plugins;

import java.util.List;
import java.util.Map;

/**
 * Tells the setup which plugins to activate together with others.
 */
public interface PluginActivationInformation {

    /**
     * @param allPlugins the plugins by their ID with their activation
     * @return the IDs of the plugins to activate too, or null
     */
    List<String> getPluginsToActivate( Map<String, Boolean> allPlugins );

    /**
     * @param allPlugins the plugins by their ID with their activation
     * @return the IDs of the plugins to deactivate, or null
     */
    default List<String> getPluginsToRemove( Map<String, Boolean> allPlugins ) {
        return null;
    }
}
