/*
 * Plugin that registers a value-less "json" / 'j' command line parameter, which adds a JSON
 * summary presenter for the comparison's root folder, and adds a help provider; init, reset and
 * restart do nothing.
 */
package com.inet.pdfc.command.json;

import com.inet.pdfc.plugin.CommandLineParameter;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * @see HelpProviderContainer
 */
@PluginInfo(id = "command.jsonexport", dependencies = "pdfc", optionalDependencies = "help", group = "comparisons", //
        version = "26.4.321", icon = "")
public class JsonExportPlugin implements ServerPlugin {

    /**
     * @see ServerPlugin#registerExtension(ServerPluginManager)
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Registration is keyed by the CommandLineParameter interface, so the parameter is found
        // wherever that type is looked up.
        spm.register(CommandLineParameter.class, new JsonCommandLineParameter());
    }

    /**
     * @see ServerPlugin#init(ServerPluginManager)
     */
    @Override
    public void init(ServerPluginManager spm) {
    }

    /**
     * @see ServerPlugin#reset()
     */
    @Override
    public void reset() {
    }

    /**
     * @see ServerPlugin#restart()
     */
    @Override
    public void restart() {
    }

    /**
     * Registers the documentation
     *
     * @param container HelpProviderContainer
     * @see HelpProviderContainer
     */
    @Override
    public void registerHelp(HelpProviderContainer container) {
        // Passes a null Permission; the empty braces make an anonymous subclass that overrides
        // nothing.
        container.add(new HelpProviderImpl("manuals", 2203, (Permission) null) {
        });
    }

}
