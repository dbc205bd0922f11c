/*
 * Plugin entry point of the comparison web API. The annotation names its id, the plugins it needs
 * and the ones it can use. The class holds the logger and message resources that the helper and
 * the command classes use for logging and for localized error texts. The server plugin manager
 * drives it through the ServerPlugin lifecycle, but reset, restart and init do nothing here, so
 * all setup happens in registerHelp and registerExtension.
 */
package com.inet.pdfc.comparisonapi;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.comparisonapi.mcp.ComparisonMcpRegistrar;
import com.inet.pdfc.comparisonapi.server.ComparisonWebAPIExtension;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.webapi.api.WebAPIExtension;

/**
 * REST API access
 */
@SuppressWarnings("nls")
@PluginInfo(id = "comparison.api", //
        dependencies = "pdfc;pdfcserver;webapi.core", //
        optionalDependencies = "help;setupwizard", //
        flags = "optional", //
        group = "webapi;comparisons;interfaces", //
        version = "21.10.1033", icon = "com/inet/pdfc/comparisonapi/structure/rest_api_48.png")
public class ComparisonAPIPlugin implements ServerPlugin {

    /**
     * Logger
     */
    public static final Logger LOGGER = LogManager.getLogger("ComparisonAPI");

    /**
     * Message resources for this package
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.pdfc.comparisonapi.i18n.LanguageResources", ComparisonAPIPlugin.class);

    /**
     * Left empty: the class keeps no mutable state, only the static logger and the message
     * resources.
     */
    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }

    @Override
    public void registerHelp(HelpProviderContainer manager) {
        // The help page is registered under the plugin id. Its permission array holds webapi.core,
        // created if it does not exist yet, and the permission for one's own comparisons. The
        // empty braces make an anonymous subclass of HelpProviderImpl.
        manager.add(new HelpProviderImpl("comparison.api", 9261, true, new Permission[]{ //
                Permission.valueOfExistingOrCreate("webapi.core"), //
                PDFCServerPlugin.PERMISSION_OWN_COMPARISONS //
        }) {
        });
    }

    @Override
    public void init(ServerPluginManager manager) {

    }

    /**
     * Publishes the comparison handler under the WebAPIExtension type, so the web API finds it
     * through the plugin manager, and registers the MCP tools of the comparisons.
     */
    @Override
    public void registerExtension(ServerPluginManager serverPluginManager) {
        ComparisonWebAPIExtension compareExtension = new ComparisonWebAPIExtension();
        // The handler is registered under WebAPIExtension.class as its type key.
        serverPluginManager.register(WebAPIExtension.class, (WebAPIExtension)compareExtension);
        ComparisonMcpRegistrar.registerTools(serverPluginManager);
    }

}
