// Stand-in for the platform's web server plugin "webserver" (the maker's platform is not served by any registry).
// An HTTP server on Jetty listens at the start property "bindAddress" of the ServerPluginManager, by default localhost,
// at the port of the setting "listener.port", else at the default port of
// the application. It passes each request through the registered servlet Filters to the PluginServlet whose path is the
// longest prefix of the request path; a request at the root path goes to the servlet that a RootServletProvider offers.
// The sign-in is a plain stand-in: the user name of HTTP basic authentication names the account by its display name,
// and the HTTP session keeps it for later requests; a request without it is served for the account "guest" if the
// setting "authentication.settings" names the provider "guest", else for a guest without account. The websocket
// endpoint of WebSocketEventHandler is at "/websocket"; a plain request there only signs in. A server that listens at a
// network address announces the registered MDNSServletServices by multicast DNS.
package com.inet.http;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.util.NetworkFunctions;
import com.inet.logging.LogManager;
import com.inet.mdns.AbstractMulticastDNS;
import com.inet.persistence.MaintenanceMode;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jakarta.server.config.JakartaWebSocketServletContainerInitializer;

/**
 * The web server of the host.
 */
@PluginInfo( id = "webserver", version = "1.0", description = "The HTTP server of the host" )
public class WebServerPlugin implements ServerPlugin {

    /** The attribute of the HTTP session that holds the user who signed in. */
    private static final String SESSION_USER = "com.inet.http.user";

    private Server server;

    private AbstractMulticastDNS mdns;

    @Override
    public void registerExtension( ServerPluginManager manager ) {
        manager.register( ServerPluginManagerListener.class, () -> start( manager ) );
        MaintenanceMode.addListener( this::stop );
    }

    @Override
    public void init( ServerPluginManager manager ) {
        // the server starts when all plugins are initialized
    }

    /**
     * Starts the server with the servlets of the plugins.
     */
    private synchronized void start( ServerPluginManager manager ) {
        String configured = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.LISTENER_PORT.getKey() );
        ApplicationDescription application = manager.getOptionalInstance( ApplicationDescription.class );
        int port = configured != null && !configured.trim().isEmpty() ? Integer.parseInt( configured.trim() )
                        : application != null ? application.getDefaultPort() : 80;
        server = new Server();
        ServerConnector connector = new ServerConnector( server );
        connector.setHost( manager.getStartProperties().getProperty( "bindAddress", "localhost" ) );
        connector.setPort( port );
        server.addConnector( connector );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        ServletHolder dispatch = new ServletHolder( new DispatchServlet( manager.get( PluginServlet.class ), manager.get( RootServletProvider.class ) ) );
        // uploads (multipart/form-data) reach the servlets as parts
        dispatch.getRegistration().setMultipartConfig( new MultipartConfigElement( System.getProperty( "java.io.tmpdir" ) ) );
        context.addServlet( dispatch, "/*" );
        for( Filter filter : manager.get( Filter.class ) ) {
            context.addFilter( new FilterHolder( filter ), "/*", EnumSet.of( DispatcherType.REQUEST ) );
        }
        JakartaWebSocketServletContainerInitializer.configure( context, ( servletContext, container ) -> container
                        .addEndpoint( WebSocketEventHandler.getInstance().createEndpointConfig( DispatchServlet::user, SESSION_USER ) ) );
        server.setHandler( context );
        try {
            server.start();
            LogManager.getApplicationLogger().info( "The web server listens at http://localhost:" + connector.getLocalPort() + "/" );
            announce( manager, connector );
        } catch( Exception ex ) {
            LogManager.getApplicationLogger().error( "The web server can not start at port " + port + ": " + ex );
            server = null;
        }
    }

    /**
     * Announces the registered MDNSServletServices by multicast DNS, with their location as text. A server at a
     * loopback address can be reached from this machine only, and multicast DNS goes to the other interfaces: it
     * announces nothing.
     */
    private void announce( ServerPluginManager manager, ServerConnector connector ) {
        List<MDNSServletService> services = manager.get( MDNSServletService.class );
        try {
            if( services.isEmpty() || InetAddress.getByName( connector.getHost() ).isLoopbackAddress() ) {
                return;
            }
            mdns = new AbstractMulticastDNS() {
                @Override
                protected void logError( Throwable ex ) {
                    LogManager.getApplicationLogger().error( ex );
                }
            };
            String host = NetworkFunctions.getLocalHostName();
            for( MDNSServletService service : services ) {
                String type = service.getMDNSServiceType();
                mdns.publishService( type, host + '.' + type, connector.getLocalPort(), "http://" + host + ':' + connector.getLocalPort() + service.getPathSpec() );
            }
        } catch( IOException ex ) {
            LogManager.getApplicationLogger().error( ex );
        }
    }

    /**
     * Stops the server.
     */
    private synchronized void stop() {
        if( mdns != null ) {
            mdns.close();
            mdns = null;
        }
        if( server != null ) {
            try {
                server.stop();
            } catch( Exception ex ) {
                LogManager.getApplicationLogger().error( ex );
            }
            server = null;
        }
    }

    /**
     * Passes the requests to the servlets of the plugins.
     */
    private static class DispatchServlet extends HttpServlet {

        private final List<PluginServlet> servlets;

        private final List<RootServletProvider> rootProviders;

        private final Set<PluginServlet> started = new HashSet<>();

        DispatchServlet( List<PluginServlet> servlets, List<RootServletProvider> rootProviders ) {
            this.servlets = servlets;
            this.rootProviders = rootProviders;
        }

        @Override
        protected void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
            String path = request.getRequestURI().substring( request.getContextPath().length() );
            PluginServlet target = null;
            for( PluginServlet servlet : servlets ) {
                String spec = servlet.getPathSpec();
                if( (path.equals( spec ) || path.startsWith( spec.endsWith( "/" ) ? spec : spec + '/' ))
                                && (target == null || spec.length() > target.getPathSpec().length()) ) {
                    target = servlet;
                }
            }
            if( target == null && (path.isEmpty() || path.equals( "/" )) ) {
                // the root path: the servlet of the highest priority that a provider offers
                RootServletPriorityMatch best = RootServletProvider.NO_MATCH;
                for( RootServletProvider provider : rootProviders ) {
                    RootServletPriorityMatch match = provider.getRootServletMatch( path, request );
                    if( match.getServlet() != null && (best.getServlet() == null || match.getPriority() > best.getPriority()) ) {
                        best = match;
                    }
                }
                target = best.getServlet();
            }
            if( target == null && !path.equals( WebSocketEventHandler.PATH ) ) {
                response.sendError( HttpServletResponse.SC_NOT_FOUND );
                return;
            }
            GUID user = user( request.getHeader( "Authorization" ) );
            if( user == null && request.getHeader( "Authorization" ) != null ) {
                response.setHeader( "WWW-Authenticate", "Basic realm=\"server\"" );
                response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
                return;
            }
            if( user != null ) {
                request.getSession( true ).setAttribute( SESSION_USER, user );
            } else if( request.getSession( false ) != null ) {
                user = (GUID)request.getSession( false ).getAttribute( SESSION_USER );
            }
            if( user == null ) {
                user = guest();
            }
            if( target == null ) {
                // the websocket endpoint, requested without upgrade to sign in before
                response.setContentType( "text/plain" );
                response.getWriter().write( "websocket" );
                return;
            }
            synchronized( started ) {
                if( started.add( target ) ) {
                    target.init( getServletConfig() );
                }
            }
            SessionStore.setRequest( request );
            ClientLocale.setThreadLocale( request.getLocale() );
            try( UserAccountScope scope = user != null ? UserAccountScope.create( user ) : null ) {
                target.service( request, response );
            } finally {
                ClientLocale.setThreadLocale( null );
                SessionStore.setRequest( null );
            }
        }

        /**
         * @param authorization the value of the authorization header, can be null
         * @return the account named by the basic authentication, null without or for an unknown name
         */
        private static GUID user( String authorization ) {
            if( authorization == null || !authorization.regionMatches( true, 0, "Basic ", 0, 6 ) ) {
                return null;
            }
            String credentials;
            try {
                credentials = new String( Base64.getDecoder().decode( authorization.substring( 6 ).trim() ), StandardCharsets.UTF_8 );
            } catch( IllegalArgumentException ex ) {
                return null;
            }
            return account( credentials.substring( 0, Math.max( 0, credentials.indexOf( ':' ) ) ) );
        }

        /**
         * @return the account "guest" if the setting "authentication.settings" names the provider "guest", else null
         */
        private static GUID guest() {
            String settings = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.AUTHENTICATION_SETTINGS.getKey() );
            return settings != null && settings.contains( "\"guest\"" ) ? account( "guest" ) : null;
        }

        /**
         * @param name the display name of an account
         * @return the account or null
         */
        private static GUID account( String name ) {
            UserManager users = UserManager.getInstance();
            for( GUID id : users.getAllUserAccountIDs() ) {
                if( users.getUserAccount( id ).getDisplayName().equalsIgnoreCase( name ) ) {
                    return id;
                }
            }
            return null;
        }
    }
}
