/*
 * Plugs the PDF comparison web API into the server as an optional plugin that depends on pdfc,
 * pdfcserver and webapi.core. registerExtension gives the plugin manager a
 * ComparisonWebApiExtension, and registerHelp adds a help provider for the same plugin id. The
 * shared LOGGER and MSG fields are used by CompareCommand and ComparisonHelper for log output and
 * localized error texts.
 */
package com.inet.pdfc.comparisonapi;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.comparisonapi.server.ComparisonWebApiExtension;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.webapi.api.WebAPIExtension;

/**
 * Comparison API Plugin.
 */
@PluginInfo( id = "comparison.api", //
             dependencies = "pdfc;pdfcserver;webapi.core", optionalDependencies = "help;setupwizard", //
             flags = "optional", //
             group = "webapi;comparisons;interfaces",
             version = "26.4.321", //
             icon = "com/inet/pdfc/comparisonapi/structure/rest_api_48.png"
)
public class ComparisonAPIPlugin implements ServerPlugin
{

    /**
     * The logger for apiPlugin.
     */
    public final static Logger LOGGER = LogManager.getLogger("ComparisonAPI");

    /**
     * The I18n for the language Resources.
     */
    public final static I18nMessages MSG = new I18nMessages("com.inet.pdfc.comparisonapi.i18n.LanguageResources", ComparisonAPIPlugin.class);


    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The help provider takes the webapi.core permission, which valueOfExistingOrCreate
        // creates if it is not yet known, together with the server's own-comparisons permission.
        // The anonymous subclass overrides nothing.
        container.add( new HelpProviderImpl("comparison.api", 9261, true, new Permission[]{ Permission.valueOfExistingOrCreate("webapi.core"), PDFCServerPlugin.PERMISSION_OWN_COMPARISONS } )
        {
        }, new String[]{} );

    }


    /**
     * Keeps no state of its own, so init, restart and reset have nothing to do.
     */
    @Override
    public void init( ServerPluginManager pm )
    {
        // nothing to inizialize

    }


    @Override
    public void restart()
    {
    }


    @Override
    public void reset()
    {
    }


    public void registerExtension( ServerPluginManager pm )
    {
        WebAPIExtension webApiSuiteProvider = new ComparisonWebApiExtension();
        // Registered under the WebAPIExtension interface, so the web API core looks it up by that
        // type and not by the concrete class.
        pm.register( WebAPIExtension.class, webApiSuiteProvider );
    }
}
