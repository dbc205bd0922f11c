// Stand-in for the platform's interface com.inet.store.client.shared.PluginStoreFilter (the maker's platform is not served by any registry).
package com.inet.store.client.shared;

/**
 * Selects the plugins that the plugin store offers; the host of the stand-ins has no plugin store.
 */
@FunctionalInterface
public interface PluginStoreFilter {

    /**
     * @param pluginId the ID of a plugin
     * @return true if the store offers it
     */
    boolean accept( String pluginId );
}
