/*
 * Runs every request through a chain of servlet Filter instances before the caller's FilterChain.
 * The list holds the Filter extensions from PluginManager, followed by the classes named in the
 * servletFilter setting and loaded through ClassLoaderManager. It is built and initialized on the
 * first request, and built again after the setting changes or destroy is called, since both clear
 * the initialized flag. While the filters run, the request is bound to RequestContext on the
 * current thread and is unbound afterwards.
 */
package com.inet.servlet.filter;

import com.inet.classloader.ClassLoaderManager;
import com.inet.config.ConfigValue;
import com.inet.logging.LogManager;
import com.inet.plugin.PluginManager;
import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.Nullable;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Central access to all servlet filters.
 */
public class FilterManager
{
    /**
     * Cleared by the setting callback and by destroy; it is read without a lock so that the usual
     * path needs no synchronization.
     */
    private volatile boolean initialized;

    private volatile List<Filter> filters;

    private static FilterManager INSTANCE = new FilterManager();

    private static EmptyFilterConfig config = new EmptyFilterConfig();

    private static final ConfigValue<String> filterNamesSetting = new ConfigValue<String>( ConfigProperty.servletFilter )
    {
        /**
         * {@inheritDoc}
         */
        @Override
        protected void setValue( @Nullable String value ) throws IllegalArgumentException
        {
            super.setValue( value );
            // Marks the filters as stale so the next request rebuilds them with the new names.
            INSTANCE.initialized = false;
        }
    };

    private FilterManager()
    {
        super();
    }

    /**
     * Initializes the filters if needed and runs the request through all of them before the given chain.
     * 
     * @see javax.servlet.Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
     */
    public static void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
        throws IOException, ServletException
    {
        INSTANCE.runFilters( request, response, chain );
    }

    /**
     * Call all filter methods with matching filterconfig. Call {@link Filter#init(FilterConfig)} on first call and uses
     * the static {@link #config}.
     *
     * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
     */
    private void runFilters( ServletRequest request, ServletResponse response, FilterChain chain )
        throws IOException, ServletException
    {

        if( !initialized )
        {
            initFilters();
            // initFilters leaves the flag unset when loading or initializing a filter threw, so
            // every request fails this way until a later attempt succeeds.
            if( !initialized )
            {
                throw new ServletException( "Servlet filters could not be initialized" );
            }
        }
        // Copied to a local variable so that a concurrent rebuild cannot swap the list in the
        // middle of this request.
        List<Filter> filters = this.filters;

        // Create request context to be used when calling the filter methods.
        RequestContext.bind( (HttpServletRequest)request );
        try
        {
            if( filters == null || filters.size() == 0 )
            {
                chain.doFilter( request, response );
            }
            else
            {
                // Link the filters so that each one passes on to the next and the last one to the given chain.
                FilterChain chainForFilter = chain;
                // The chain is built from the end backwards so each link wraps the next one: with
                // filters A, B and C, the order is A, then link(B), then link(C), then the given
                // chain. The loop stops above index 0 because the first filter is called directly.
                for( int i = filters.size() - 1; i > 0; i-- )
                {
                    Filter filter = filters.get( i );
                    chainForFilter = new FilterChainLink( filter, chainForFilter );
                }
                filters.get( 0 ).doFilter( request, response, chainForFilter );
            }
        }
        finally
        {
            // Unbinding in finally keeps a pooled thread from carrying this request into the next
            // one, even when a filter throws.
            RequestContext.reset();
        }
    }

    /**
     * Destroy all filters.
     */
    public static void destroy()
    {
        INSTANCE.releaseFilters();
        INSTANCE.initialized = false;
    }

    private synchronized void releaseFilters()
    {
        if( filters != null )
        {
            for( int i = 0; i < filters.size(); i++ )
            {
                filters.get( i ).destroy();
            }
        }
        filters = null;
    }

    private synchronized void initFilters()
    {
        // Checked again under the lock, because several requests may have seen the flag unset and
        // waited here; only the first one rebuilds.
        if( initialized )
        {
            return;
        }

        releaseFilters();

        List<Filter> filters = PluginManager.getInstance().getExtensions( Filter.class );
        // custom filters are added last
        try
        {
            String filterNames = filterNamesSetting.get();
            if( filterNames != null && !filterNames.isEmpty() )
            {
                filters.addAll( ClassLoaderManager.loadInstances( filterNames, Filter.class ) );
            }

            // With no filters, the field stays null but the flag is still set, so later requests
            // go straight to the given chain.
            if( filters.size() > 0 )
            {
                // init filter
                for( int i = 0; i < filters.size(); i++ )
                {
                    Filter filter = filters.get( i );
                    filter.init( config );
                }
                this.filters = filters;
            }
            initialized = true;
        }
        catch( Throwable e )
        {
            // Any failure, including one from a filter's init, is only logged and leaves
            // initialized false.
            LogManager.getDefaultLogger().error( e );
        }
    }

    /**
     * A link of the filter chain. It calls its filter with the next link of the chain.
     *
     */
    static class FilterChainLink implements FilterChain
    {

        private final Filter filter;

        private final FilterChain next;

        FilterChainLink( Filter filter, FilterChain next )
        {
            this.filter = filter;
            this.next = next;
        }

        @Override
        public void doFilter( ServletRequest request, ServletResponse response ) throws IOException, ServletException
        {
            // Passes the following link as the chain, so a filter that calls chain.doFilter moves
            // the request on by exactly one step.
            filter.doFilter( request, response, next );

        }

    }

    /**
     * Private config passed to initialized the filter.
     *
     */
    static class EmptyFilterConfig implements FilterConfig
    {

        @Override
        public ServletContext getServletContext()
        {
            // Filters receive no servlet context, no init parameters and an empty name.
            return null;
        }

        @Override
        public Enumeration getInitParameterNames()
        {
            return Collections.enumeration( Collections.EMPTY_LIST );
        }

        @Override
        public String getInitParameter( String name )
        {
            return null;
        }

        @Override
        public String getFilterName()
        {
            return "";
        }
    }
}
