/*
 * Starts an embedded Jetty server that answers HTTP on one connector and hands every path through
 * a JakartaBridge to a PluginDispatchServlet. The constructor does all the work in order: it makes
 * sure the plug-in manager is initialised, checks that the settings ask for HTTP, sets host and
 * port, installs a servlet context with sessions and starts the server, so a constructed object is
 * already listening. getPort reports the bound port and stop shuts the server down.
 */
package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.plugin.PluginDescriptor;
import com.inet.plugin.PluginManager;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.plugin.ReportPlugin;
import com.inet.servlet.JakartaBridge;
import com.inet.servlet.PluginDispatchServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The HTTP listener of the report server: a web server on Jetty that hands every request to the plug-in servlets of
 * the {@link PluginManager}, the servlets of the reporting plug-in among them.
 */
public class ReportListener
{
    private final Server server = new Server();

    private final ServerConnector connector = new ServerConnector( server );

    /**
     * Starts the listener. The plug-in manager is initialized with the reporting plug-in first if nothing did it yet.
     * @param settings the connector settings
     * @throws Exception if the plug-ins or the server can not start
     */
    public ReportListener( ConnectorSettings settings ) throws Exception
    {
        PluginManager manager = PluginManager.getInstance();
        // Only a manager still in PRE_INIT state is initialised here, so one already started
        // elsewhere is reused and not initialised twice.
        if( manager.getState() == PluginManager.State.PRE_INIT )
        {
            manager.init( 14, PluginDescriptor.createDescriptor( new ReportPlugin(), null ) );
        }
        // This check runs after the plug-in initialisation, so rejected settings still leave the
        // plug-ins initialised.
        if( !settings.isHttp() )
        {
            throw new IllegalArgumentException( "only HTTP is supported" );
        }
        connector.setHost( settings.getBindAddress() );
        // Port 0 lets the operating system choose a free port, which getPort then reports;
        // otherwise the configured listener port is used.
        connector.setPort( settings.isAnyPort() ? 0 : new ConfigValue<Integer>( ConfigProperty.listenerPort ).get() );
        server.addConnector( connector );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.addServlet( new ServletHolder( new JakartaBridge( "/", new PluginDispatchServlet() ) ), "/*" );
        server.setHandler( context );
        server.start();
    }

    /**
     * @return the port the listener listens at
     */
    public int getPort()
    {
        // The local port of the connector is the port actually bound, which differs from the
        // configured one when port 0 was used.
        return connector.getLocalPort();
    }

    /**
     * Stops the listener.
     * @throws Exception if stopping fails
     */
    public void stop() throws Exception
    {
        server.stop();
    }
}
