// Stand-in for the platform's interface com.inet.plugin.ServerPluginManagerListener (the maker's platform is not served by any registry).
package com.inet.plugin;

/**
 * Registered as extension, it is told when all plugins are initialized.
 */
public interface ServerPluginManagerListener {

    /**
     * Called after all plugins are initialized.
     */
    void initFinished();
}
