package com.inet.report.plugin;

import com.inet.authentication.SystemAuthentication;
import com.inet.b.AuthenticationMethod;
import com.inet.logging.LogManager;
import com.inet.plugin.PluginEntryPoint;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.PluginManager;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.ReportAnnotation;
import com.inet.report.ReportHelper;
import com.inet.report.database.beandatasource.TransferServlet;
import com.inet.report.html2.HtmlExporter;
import com.inet.report.jnlp.JnlpServlet;
import com.inet.report.permission.FormLoginServlet;
import com.inet.report.permission.PermissionServlet;
import com.inet.report.resource.ResourceServlet;
import com.inet.report.jsonrpc.JsonRpcServlet;
import com.inet.report.biff.HtmlViewer;
import com.inet.report.biff.PageServer;
import com.inet.servlet.PluginServlet;

import java.lang.reflect.Constructor;
import java.net.URL;

/**
 * Main entry point for the plugin provided by this project.
 */
@ReportAnnotation
@PluginInfo( id = "reporting", version = "14", external = "com.inet.report;com.inet.viewer;javax.mail;com.sun.mail;javax.help;com.sun.java.help" )
public class ReportPlugin implements PluginEntryPoint, ServerPlugin
{

    /**
     * {@inheritDoc} In the server plug-in manager the engine registers no servlets; the plug-ins that use it (the
     * core plug-in of PDFC) register their report extensions when it is loaded.
     */
    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        // nothing to register
    }

    /**
     * {@inheritDoc} The engine starts when it is first used.
     */
    @Override
    public void init( ServerPluginManager manager )
    {
        // nothing to start
    }

    /**
     * Adds new extensions that are listeners in this plugin system.
     *
     * @see PluginManager#addExtension(Class, Object)
     * @param manager the manager which has loaded the plugin
     */
    @Override
    public void addListener( PluginManager manager )
    {
        try
        {
            // This probes for the servlet API. Without it no servlets are registered and nothing
            // is logged. Any other failure is logged, and the registrations after the failing one
            // are skipped.
            Class.forName( "javax.servlet.http.HttpServlet" );
            registerServlets( manager );
        }
        catch( ClassNotFoundException e )
        {
            // servlet classes are not available
        }
        catch( Throwable e )
        {
            ReportHelper.error( e );
        }
    }

    /**
     * Register the Servlets
     * 
     * @param manager the {@link PluginManager}
     */
    private void registerServlets( PluginManager manager )
    {
        // register the JsonRpcServlet
        manager.addExtension( PluginServlet.class, new JsonRpcServlet() );
        // register the JnlpServlet
        manager.addExtension( PluginServlet.class, new JnlpServlet() );
        // register the ReportServlet
        manager.addExtension( PluginServlet.class, new com.inet.report.servlet.ReportServlet( "/" ) );
        // register the PermissionServlet
        manager.addExtension( PluginServlet.class, new PermissionServlet() );
        // register the FormLoginServlet
        manager.addExtension( PluginServlet.class, new FormLoginServlet() );
        // register the login provider of the accounts of the user store
        manager.addExtension( AuthenticationMethod.class, new SystemAuthentication() );
        // register the resource servlet
        manager.addExtension( PluginServlet.class, new ResourceServlet() );
        // register the servlet for the static pages
        for( String page : PageServer.allowedPrefixes )
        {
            // Each allowed prefix loses its last character and gets a leading slash, e.g.
            // "images/" gives "/images".
            manager.addExtension( PluginServlet.class, new com.inet.report.servlet.ReportServlet( '/' + page.substring( 0, page.length() - 1 ) ) );
        }
        manager.addExtension( PluginServlet.class, new TransferServlet() );
        // register the theme resource of the HTML viewer if the theme plugin is active
        if( manager.isActive( "theme" ) )
        {
            try
            {
                // The theme class is loaded by reflection through the theme plugin's class loader,
                // so this plugin also runs without it. Any failure here is only logged.
                ClassLoader classLoader = manager.getPlugin( "theme" ).getClassLoader();
                Class<?> themeResources = classLoader.loadClass( "com.inet.shared.plugins.theme.server.ThemeResource" );
                Constructor<?> constructor = themeResources.getConstructor( String.class, URL.class );
                // The constructor takes a name and a URL; the less file is resolved relative to
                // HtmlExporter's package.
                Object themeResource = constructor.newInstance( "htmlviewer", HtmlExporter.class.getResource( "viewer/less/design.rules.less" ) );
                manager.addExtension( (Class<Object>)themeResources, themeResource );
            }
            catch( Throwable e )
            {
                LogManager.getDefaultLogger().error( e );
            }
        }

    }

    /**
     * Removes the listeners of this plugin.
     *
     * @param manager the manager which has loaded the plugin
     */
    @Override
    public void removeListener( PluginManager manager )
    {
        HtmlViewer.readCompiledTheme( true );
    }

    /**
     * Resets the plugin.
     *
     * @see PluginEntryPoint#reset()
     */
    @Override
    public void reset()
    {
    }

    /**
     * Restarts the plugin.
     *
     * @see PluginEntryPoint#restart()
     */
    @Override
    public void restart()
    {
    }
}
