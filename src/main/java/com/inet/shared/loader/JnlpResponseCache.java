/*
 * A ResponseCache that never caches anything itself: get and put both always return null, so
 * URLConnection always fetches normally. put also has each new HTTP GET loaded through the JNLP
 * DownloadService. install sets it as the JVM default only when no default exists. It keeps a
 * static progress listener and a debug flag read from system properties. A per-thread guard skips
 * nested put calls made while the service is loading a resource. Construction fails with
 * NoClassDefFoundError when the service is unavailable.
 */
package com.inet.shared.loader;

import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import javax.jnlp.DownloadService;
import javax.jnlp.DownloadServiceListener;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.SwingUtilities;

/**
 * Mapping of internet resouces to JNLP resources. It is enabled only if we find a oll the needed JNLP classes
 * javax.jnlp.DownloadService and javax.jnlp.ServiceManager.
 */
class JnlpResponseCache extends ResponseCache
{

    private final DownloadService downloadService;

    /**
     * A listener with empty callbacks, used for non-jar resources and for calls on the event
     * dispatch thread.
     */
    private final DownloadServiceListener downloadListener;

    private final ThreadLocal<Object> callGuard = new ThreadLocal<Object>();

    /**
     * Every install call overwrites this, even when an existing default cache is kept.
     */
    private static AsyncProgressListener progressListener;

    private static boolean debugLogging = false;
    /**
     * Logging turns on when javaplugin.trace.option is 2 or more, or else when
     * jnlp.classloader.debug is true. A non-numeric trace value is caught, and logging then stays
     * off.
     */
    static
    {
        try
        {
            String trace = System.getProperty( "javaplugin.trace.option" );
            if( trace != null )
            {
                debugLogging = Integer.parseInt( trace ) >= 2;
            }
            else
            {
                debugLogging = Boolean.getBoolean( "jnlp.classloader.debug" );
            }
        }
        catch( Throwable e )
        {
            e.printStackTrace();
            System.err.println( "NO LOGGING OF JNLPCACHE AVAILABLE!" );
        }
    }

    private JnlpResponseCache() throws NoClassDefFoundError
    {
        super();
        try
        {
            downloadService = (DownloadService)ServiceManager.lookup( "javax.jnlp.DownloadService" );
            downloadListener = new DownloadServiceListener()
            {

                @Override
                public void upgradingArchive( URL arg0, String arg1, int arg2, int arg3 )
                {
                }

                @Override
                public void validating( URL arg0, String arg1, long arg2, long arg3, int arg4 )
                {
                }

                @Override
                public void progress( URL arg0, String arg1, long arg2, long arg3, int arg4 )
                {
                }

                @Override
                public void downloadFailed( URL arg0, String arg1 )
                {
                }
            };
            if( debugLogging )
            {
                System.out.println( "JnlpResponseCache: DownloadService is " + downloadService );
            }
        }
        catch( UnavailableServiceException e )
        {
            // The error is rethrown as the same error type the constructor declares for missing
            // JNLP classes.
            throw new NoClassDefFoundError( e.toString() );
        }
    }

    static void install( AsyncProgressListener progressListener )
    {
        if( debugLogging )
        {
            System.out.println( "JnlpResponseCache: Initializing" );
        }
        JnlpResponseCache.progressListener = progressListener;
        // An existing default cache is left in place, and then no instance of this class is
        // created.
        if( ResponseCache.getDefault() == null )
        {
            if( debugLogging )
            {
                System.out.println( "JnlpResponseCache: No default cache, setting instance of JnlpResponseCache" );
            }
            ResponseCache.setDefault( new JnlpResponseCache() );
        }
        else
        {
            if( debugLogging )
            {
                System.out.println( "JnlpResponseCache: Using cache instance '" + ResponseCache.getDefault() + "'" );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CacheResponse get( URI uri, String rqstMethod, Map<String, List<String>> rqstHeaders ) throws IOException
    {
        if( debugLogging )
        {
            System.out.println( "JnlpResponseCache: Get call for uri:" + uri + ", rqstMethod:" + rqstMethod );
        }
        // Returning null makes the connection fetch from the network, and that fetch then calls
        // put.
        return null; // Execute the request normaly and let put() catch the needed URL
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CacheRequest put( URI uri, URLConnection conn ) throws IOException
    {
        if( debugLogging )
        {
            System.out.println( "JnlpResponseCache: Put call for uri:" + uri );
        }
        // getRequestProperties() throws if the connection is already established
        try
        {
            // getRequestProperties throws IllegalStateException once the connection is
            // established, so this call probes the connection state.
            conn.getRequestProperties();
        }
        catch( IllegalStateException e )
        {
            // connected already
            if( debugLogging )
            {
                System.out.println( "JnlpResponseCache: IllegalStateException, already connected" );
            }
            return null;
        }

        try
        {
            // A non-HTTP connection fails this cast, is caught below and yields null.
            if( !"GET".equals( ( (HttpURLConnection)conn ).getRequestMethod() ) )
            {
                // no GET method found: can't redirect to JNLP request
                if( debugLogging )
                {
                    System.out.println( "JnlpResponseCache: No GET method" );
                }
                return null;
            }
        }
        catch( Exception e )
        {
            if( debugLogging )
            {
                System.out.println( "JnlpResponseCache: Exception: " + e.toString() );
            }
            return null;
        }
        // skip nested calls made on this thread while the download service loads the resource
        if( callGuard.get() == null )
        {
            if( debugLogging )
            {
                System.out.println( "JnlpResponseCache: Not calling for this cache" );
            }
            try
            {
                callGuard.set( this );

                URL url = uri.toURL();
                DownloadServiceListener listener;
                // Jar files requested off the event dispatch thread report progress to the
                // installed listener, or else to the service's default progress window.
                if( url.getPath().endsWith( ".jar" ) && !SwingUtilities.isEventDispatchThread() )
                {
                    listener = progressListener != null ? progressListener : downloadService.getDefaultProgressWindow();
                }
                else
                {
                    listener = downloadListener;
                }
                if( debugLogging )
                {
                    System.out.println( "JnlpResponseCache: Loading resource via service: " + url );
                }
                // The null version asks for the resource without a version. An IOException from
                // here leaves put, after the finally block has cleared the guard.
                downloadService.loadResource( url, null, listener );
            }
            finally
            {
                // Clearing the guard lets later puts on this thread load through the service
                // again.
                callGuard.set( null );
            }
        }
        if( debugLogging )
        {
            System.out.println( "JnlpResponseCache: PUT finished normally" );
        }
        // Returning null means the response body is never written to this cache.
        return null;
    }
}
