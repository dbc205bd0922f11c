// Stand-in for the platform's interface com.inet.plugin.ServerPlugin (the maker's platform is not served by any registry).
package com.inet.plugin;

/**
 * A plugin of the host. The class carries a {@link PluginInfo}. The {@link ServerPluginManager} calls
 * {@link #registerExtension(ServerPluginManager)} of all plugins first, then {@link #init(ServerPluginManager)} and
 * {@link #registerHelp(HelpProviderContainer)}, each in the order of the dependencies.
 */
public interface ServerPlugin {

    /**
     * Registers the extensions of the plugin.
     *
     * @param manager the plugin manager
     */
    void registerExtension( ServerPluginManager manager );

    /**
     * Initializes the plugin after all plugins have registered their extensions.
     *
     * @param manager the plugin manager
     */
    void init( ServerPluginManager manager );

    /**
     * Adds the help pages of the plugin.
     *
     * @param container the help container
     */
    default void registerHelp( HelpProviderContainer container ) {
    }

    /**
     * Resets the state of the plugin.
     */
    default void reset() {
    }

    /**
     * Called when the host restarts.
     */
    default void restart() {
    }

    /**
     * Called when the plugin is uninstalled; the host of the stand-ins installs no plugins, so it never calls it.
     *
     * @param isFullUninstall true if the whole application is uninstalled
     */
    default void uninstall( boolean isFullUninstall ) {
    }
}
