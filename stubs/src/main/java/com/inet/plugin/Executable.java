// Stand-in for the platform's interface com.inet.plugin.Executable (the maker's platform is not served by any registry).
package com.inet.plugin;

/**
 * Code that runs only if a plugin is loaded, see {@link ServerPluginManager#runIfPluginLoaded(String, java.util.function.Supplier)}.
 */
public interface Executable {

    /**
     * Runs the code.
     */
    void execute();
}
