// Stand-in for the platform's setup plugin "setupwizard" (the maker's platform is not served by any registry).
// The host has no setup user interface: when the plugins are initialized, it runs the pending automatic setup steps
// of the plugins.
package com.inet.setupwizard;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.setupwizard.api.AutoSetupStep;

/**
 * The setup of the host.
 */
@PluginInfo( id = "setupwizard", version = "1.0", description = "Runs the setup steps of the plugins" )
public class SetupWizardPlugin implements ServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager manager ) {
        manager.register( ServerPluginManagerListener.class, () -> AutoSetupStep.runPendingSteps( manager ) );
    }

    @Override
    public void init( ServerPluginManager manager ) {
        // the steps run when all plugins are initialized
    }
}
