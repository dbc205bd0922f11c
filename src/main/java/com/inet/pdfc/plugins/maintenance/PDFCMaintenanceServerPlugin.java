/*
 * Registers with the plugin manager every service that adds comparison maintenance to the server:
 * a backup task, a maintenance extension, a user cleanup extension and two help pages. It also
 * registers the HTML, script and stylesheet pieces that the "remotegui" plugin combines into its
 * client files. The request handlers are added only when the servlet API is present. The theme
 * stylesheet and the task planner cleanup are added only when those optional plugins are loaded.
 * The init, reset and restart callbacks do nothing, so all registration happens in
 * registerExtension.
 */
package com.inet.pdfc.plugins.maintenance;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.maintenance.api.MaintenanceExtension;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.usercleanup.MaintenanceUserCleanupExtension;
import com.inet.pdfc.plugins.maintenance.server.backup.ComparisonsBackupTask;
import com.inet.pdfc.plugins.maintenance.server.comparisons.ComparisonsDeleteHandler;
import com.inet.pdfc.plugins.maintenance.server.comparisons.ComparisonsExtension;
import com.inet.pdfc.plugins.maintenance.server.comparisons.ComparisonsInitHandler;
import com.inet.pdfc.plugins.maintenance.server.comparisons.ComparisonsPreviewHandler;
import com.inet.pdfc.plugins.maintenance.server.comparisons.LoadSuggestionsHandler;
import com.inet.pdfc.plugins.maintenance.server.taskplanner.persistence.ComparisonCleanupFactory;
import com.inet.pdfc.plugins.maintenance.server.usercleanup.ComparisonUserCleanup;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.theme.server.ThemeResource;

/**
 * Registers all services.
 */
@PluginInfo( id = "maintenance.pdfc", dependencies = "remotegui;pdfc;pdfcserver;maintenance", optionalDependencies = "theme;help;taskplanner",//
    group = "administration;comparisons", version = "26.10.199", //
    icon = "com/inet/pdfc/plugins/maintenance/images/maintenance_pdfc_48.png" )
public class PDFCMaintenanceServerPlugin implements ServerPlugin
{
    /**
     * Public and static, so it can be reached without a plugin instance.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Maintenance" );

    /**
     * I18n for all languages for the server
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.pdfc.plugins.maintenance.i18n.LanguageResources", PDFCMaintenanceServerPlugin.class );

    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        // The empty braces create an anonymous subclass of HelpProviderImpl. This entry needs only
        // the configuration permission and passes an empty array.
        helpProviderContainer.add( new HelpProviderImpl( "maintenance", 2400, Permission.CONFIGURATION )
        {
        }, new String[0] );
        // Unlike the first entry, this one passes a second permission, taken from
        // valueOfExistingOrCreate, and the array names "taskplanner".
        helpProviderContainer.add( new HelpProviderImpl( "taskplanner", 9306, Permission.CONFIGURATION, Permission.valueOfExistingOrCreate( "taskplanner" ) )
        {
        }, new String[]{ "taskplanner" } );
    }

    @Override
    public void registerExtension( ServerPluginManager plugin )
    {
        // The backup task and the maintenance extension are registered in every environment,
        // outside the servlet check below.
        plugin.register( BackupTask.class, new ComparisonsBackupTask() );
        plugin.register( MaintenanceExtension.class, new ComparisonsExtension() );

        // The four handlers are registered only under the servlet API. Without it, the backup,
        // extension, user cleanup and client resources are still registered.
        if( ServerPluginManager.IS_SERVLET_API )
        {
            plugin.register( MaintenanceHandler.class, new ComparisonsInitHandler() );
            plugin.register( MaintenanceHandler.class, new ComparisonsPreviewHandler() );
            plugin.register( MaintenanceHandler.class, new ComparisonsDeleteHandler() );
            plugin.register( MaintenanceHandler.class, new LoadSuggestionsHandler() );
        }
        // The user cleanup is also outside the servlet check, so it is registered in every
        // environment.
        plugin.register( MaintenanceUserCleanupExtension.class, new ComparisonUserCleanup() );

        // This piece is registered for "remotegui" under priority 100 and the name
        // "comparisons/comparisons.html".
        FileCombiner.CombinedFile html = new FileCombiner.CombinedFile( "text/html; charset=utf-8" );
        html.add( PDFCMaintenanceServerPlugin.class, "server/comparisons/html/comparisons.html" );
        plugin.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "comparisons/comparisons.html", html ) );

        // The two scripts are added in this order, and the message bundle is then added to the
        // same resource, which is registered as "maintenance.js" under priority 101.
        FileCombiner.CombinedFile js = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
        js.add( PDFCMaintenanceServerPlugin.class, "server/comparisons/js/app.js" );
        js.add( PDFCMaintenanceServerPlugin.class, "server/comparisons/js/comparisons.js" );
        js.addMessages( MSG );
        plugin.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 101, "maintenance.js", js ) );

        // ThemeResource belongs to the optional theme plugin, so the less source is registered
        // only when that plugin is loaded.
        if( plugin.isPluginLoaded( "theme" ) )
        {
            plugin.register( ThemeResource.class, new ThemeResource( "remotegui", PDFCMaintenanceServerPlugin.class.getResource( "server/comparisons/css/comparisons.less" ) ) );
        }
        // The plain stylesheet is registered as "defaulttheme.css" whether or not the theme plugin
        // is loaded.
        FileCombiner.CombinedFile css = new FileCombiner.CombinedFile( "text/css; charset=utf-8" );
        css.add( PDFCMaintenanceServerPlugin.class, "server/comparisons/css/comparisons.css" );
        plugin.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", css ) );

        // The task planner is an optional dependency, so its cleanup factory is registered only
        // when that plugin is present.
        if( plugin.isPluginLoaded( "taskplanner" ) )
        {
            ComparisonCleanupFactory.register( plugin );
        }
    }

    @Override
    public void init( ServerPluginManager plugin )
    {
        // Not necessary
    }

    @Override
    public void reset()
    {
        // Not necessary
    }

    @Override
    public void restart()
    {
        // Not necessary
    }
}
