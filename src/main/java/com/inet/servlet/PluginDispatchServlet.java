/*
 * Routes each HTTP request to one of the PluginServlet extensions, which are keyed by path spec.
 * init collects the extensions from PluginManager and initializes them, and service sends each
 * request through FilterManager with this object as the final chain. doFilter then splits the path
 * at its first segment and picks the plugin registered for that segment, or falls back to the one
 * registered under "/". The chosen plugin gets a request wrapper whose servlet path and path info
 * are rewritten for it, and destroy releases every plugin still in the map.
 */
package com.inet.servlet;

import com.inet.logging.LogManager;
import com.inet.plugin.PluginManager;
import com.inet.servlet.filter.FilterManager;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to distribute http requests to PluginServlet.
 */
public class PluginDispatchServlet extends HttpServlet implements FilterChain
{
    /**
     * all plugins to dispatch to
     */
    private Map<String, PluginServlet> plugins = new HashMap<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServletConfig config ) throws ServletException
    {
        super.init( config );
        for( PluginServlet plugin : PluginManager.getInstance().getExtensions( PluginServlet.class ) )
        {
            plugin.init( config );
            // Only the last extension with a given path spec stays in the map; a duplicate only
            // produces a warning.
            PluginServlet old = plugins.put( plugin.getPathSpec(), plugin );
            if( old != null )
            {
                LogManager.getDefaultLogger()
                          .warn( "Duplicate PluginServlet for path '" + plugin.getPathSpec() + "' " + plugin.getClass() + ", "
                              + old.getClass() );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        for( PluginServlet plugin : plugins.values() )
        {
            plugin.destroy();
        }
        super.destroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service( ServletRequest req, ServletResponse res ) throws ServletException, IOException
    {
        FilterManager.doFilter( req, res, this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doFilter( ServletRequest _request, ServletResponse _response ) throws ServletException, IOException
    {
        HttpServletRequest request = (HttpServletRequest)_request;
        HttpServletResponse response = (HttpServletResponse)_response;

        String pathInfo = request.getPathInfo();
        if( pathInfo == null )
        {
            // When there is no path info, the servlet path is used for matching instead.
            pathInfo = request.getServletPath();
        }
        if( pathInfo != null )
        {
            String pathRest;

            // The search starts at index 1 to skip the leading slash: for "/reports/a/b", the
            // segment "/reports" becomes the lookup key and "/a/b" the remaining path.
            int index = pathInfo.indexOf( '/', 1 );
            if( index > 0 )
            {
                pathRest = pathInfo.substring( index );
                pathInfo = pathInfo.substring( 0, index );
            }
            else
            {
                // the root servlet has an empty servlet path and the path info "/"
                pathRest = "/".equals( pathInfo ) ? pathInfo : null;
            }

            String servletPath = "/".equals( pathInfo ) ? "" : pathInfo;

            PluginServlet plugin = plugins.get( pathInfo );
            // the root servlet serves all paths that no other servlet has
            boolean root = plugin == null;
            if( root )
            {
                plugin = plugins.get( "/" );
            }
            // A plugin found by its segment gets that segment as servlet path and the remainder as
            // path info, so a bare "/reports" gives null path info. The root plugin instead gets
            // an empty servlet path and the whole path; for example, "/unknown/x" reaches it with
            // path info "/unknown/x".
            String rest = root ? pathInfo + ( pathRest == null ? "" : pathRest ) : pathRest;
            String path = root ? "" : servletPath;
            if( plugin != null )
            {
                plugin.service( new HttpServletRequestWrapper( request )
                {
                    @Override
                    public String getPathInfo()
                    {
                        return rest;
                    }

                    @Override
                    public String getServletPath()
                    {
                        return path;
                    }

                }, response );
                return;
            }
        }

        // Reached when there is neither path info nor servlet path, or when no plugin matches and
        // none is registered under "/".
        ServletUtils.sendFileNotExist( request, response );
    }

}
