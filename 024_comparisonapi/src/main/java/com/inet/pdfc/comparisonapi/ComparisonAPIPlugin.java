/*
 * Plugin that registers a ComparisonAPIExtension as a WebAPIExtension with the server plugin
 * manager and adds a help entry gated by two permissions. Its init, reset and restart hooks are
 * empty, so it keeps no state beyond its logger and message bundle.
 */
package com.inet.pdfc.comparisonapi;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.comparisonapi.server.ComparisonAPIExtension;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.webapi.api.WebAPIExtension;

@PluginInfo(id = "comparison.api",
        group = "webapi;comparisons;interfaces",
        icon = "com/inet/pdfc/comparisonapi/structure/rest_api_48.png",
        version = "24.10.162",
        dependencies = "pdfc;pdfcserver;webapi.core",
        optionalDependencies = "help;setupwizard",
        flags = "optional"
)
public class ComparisonAPIPlugin implements ServerPlugin
{
  /**
   * Logger for Comparison API rest
   */
  public static final Logger LOGGER = LogManager.getLogger("ComparisonAPI");

  /**
   * Localized messages come from the named resource bundle, with this class passed for loading it.
   */
  public static final I18nMessages MSG = new I18nMessages( "com.inet.pdfc.comparisonapi.i18n.LanguageResources", ComparisonAPIPlugin.class );

  @Override
  public void registerHelp( HelpProviderContainer container )
  {
    // The help entry requires the webapi.core permission, created if it does not exist yet, plus
    // the own-comparisons permission.
    container.add( new HelpProviderImpl( "comparison.api", 9261, true, new Permission[] { Permission.valueOfExistingOrCreate( "webapi.core" ), PDFCServerPlugin.PERMISSION_OWN_COMPARISONS } ) {}, new String[0] );
  }

  @Override
  public void registerExtension( ServerPluginManager spm )
  {
    ComparisonAPIExtension extension = new ComparisonAPIExtension();
    // The extension is registered under the WebAPIExtension type rather than its own class, so
    // lookups by that type find it.
    spm.register( WebAPIExtension.class, extension );
  }

  /**
   * Nothing to set up here, because the extension is already built in registerExtension.
   */
  @Override
  public void init( ServerPluginManager pluginManager )
  {
  }

  @Override
  public void reset()
  {
  }

  @Override
  public void restart()
  {
  }
}
