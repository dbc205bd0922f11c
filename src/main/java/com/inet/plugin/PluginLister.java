package com.inet.plugin;

import com.inet.i.module.ModuleInfo;

import java.util.ArrayList;

/**
 * Provides a list of plugins.
 */
public interface PluginLister
{

    /**
     * @return the plugins
     */
    ArrayList<ModuleInfo> getPlugins();
}
