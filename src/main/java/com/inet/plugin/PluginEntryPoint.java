package com.inet.plugin;

/**
 * Entry point of a plugin. The implementing class must be annotated with {@link PluginInfo}.
 */
public interface PluginEntryPoint
{
    /**
     * Adds a listener.
     *
     * @param listener to add
     */
    public void addListener(PluginManager listener);

    /**
     * Removes the listner.
     *
     * @param listener to remove
     */
    public void removeListener(PluginManager listener);

    /**
     * Resets the plugin.
     */
    public void reset();

    /**
     * Restarts the plugin.
     */
    public void restart();
}
