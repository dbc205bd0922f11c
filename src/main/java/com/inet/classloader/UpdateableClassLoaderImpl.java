/*
 * Wraps a URL-managing class loader so its class path can grow at run time and others can watch
 * it: class and resource lookups go straight to the wrapped loader, while addPath and addUrl
 * filter candidates and pass accepted URLs to it. Each accepted URL triggers onUrlAdded on every
 * listener. notifyUpdated must be called explicitly, and close shuts the wrapped loader when
 * possible before sending onClosed. The constructor casts its argument to ClassLoader, so it must
 * be both a ClassLoader and a UrlClassLoaderApi.
 */
package com.inet.classloader;

import com.inet.classloader.api.UrlClassLoaderApi;
import com.inet.lib.layout2.IoUtils;
import com.inet.logging.LogManager;
import com.inet.logging.Logger2;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * ClassLoader implementation that uses the parent to delegate load requests.
 */
public class UpdateableClassLoaderImpl extends ClassLoader implements UpdateableClassLoader
{
    /**
     * Listeners are notified in registration order; adding the same listener twice makes it
     * receive each event twice.
     */
    private ArrayList<UpdateListener> listeners = new ArrayList<UpdateListener>();

    private final UrlClassLoaderApi delegate;

    /**
     * @param parent delegate ClassLoader
     */
    public UpdateableClassLoaderImpl( UrlClassLoaderApi parent )
    {
        // Throws ClassCastException when the argument is not a ClassLoader; the lookup methods
        // below depend on this same cast.
        super( (ClassLoader) parent );
        this.delegate = parent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> loadClass( String name ) throws ClassNotFoundException
    {
        // Calls the delegate directly instead of using the inherited parent-first lookup, so it
        // gives the same result as asking the delegate.
        return ( (ClassLoader) delegate ).loadClass( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getResource( String name )
    {
        return ( (ClassLoader) delegate ).getResource( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Enumeration<URL> getResources( String name ) throws IOException
    {
        return ( (ClassLoader) delegate ).getResources( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPath( String urlOrPath )
    {
        if( urlOrPath == null || urlOrPath.trim().length() == 0 )
        {
            return;
        }
        URL url = null;
        try
        {
            // A string with a known protocol such as "file:/opt/a.jar" is taken as a URL;
            // "lib/a.jar" fails here and becomes an absolute file URL below.
            url = new URL( urlOrPath );
        }
        catch( MalformedURLException e )
        {
            // invalid URL Format, maybe a path
        }

        if( url == null )
        {
            try
            {
                url = new File( urlOrPath ).toURI().toURL();
            }
            catch( MalformedURLException e )
            {
                // can't add that
            }
        }

        if( url != null )
        {
            addUrl( url );
        }
        else
        {
            Logger2 log = LogManager.getDefaultLogger();
            if( log.isDebug() )
            {
                log.debug( "[UpdateableClassLoader]  url or path \"" + urlOrPath + "\" could not be found" );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addUrl( URL url )
    {
        String safeUrlExtension = url.getPath();
        // The check uses only the URL path and is case-sensitive, so "x.JAR" or a URL without such
        // a suffix is dropped silently.
        if( !( safeUrlExtension.endsWith( ".jar" ) ||
               safeUrlExtension.endsWith( ".zip" ) ||
               safeUrlExtension.endsWith( ".dll" ) ||
               safeUrlExtension.endsWith( ".exe" ) ) )
        {
            return;
        }
        // Only file URLs are checked for existence; URLs with other protocols are passed on
        // unchecked.
        if( "file".equals( url.getProtocol() ) )
        {
            if( !IoUtils.urlToFile( url ).exists() )
            {
                return;
            }
        }

        delegate.addUrl( url );

        Logger2 log = LogManager.getDefaultLogger();
        if( log.isDebug() )
        {
            log.debug( "[UpdateableClassLoader] adding " + url );
        }

        // Listeners hear only about URLs the delegate accepted; rejected ones produce no callback.
        notifyUrlAdded( url );
    }

    /**
     * Add multiple Urls at once
     *
     * @param urls the urls to add, in the given order
     * @see com.inet.classloader.UpdateableClassLoader#addUrls(URL[])
     */
    @Override
    public void addUrls( URL[] urls )
    {
        for( int i = 0; i < urls.length; i++ )
        {
            addUrl( urls[i] );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL[] getUrls()
    {
        return delegate.getUrls();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addListener( UpdateListener listener )
    {
        if( listener != null )
        {
            listeners.add( listener );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeListener( UpdateListener listener )
    {
        listeners.remove( listener );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        try
        {
            // Only a URLClassLoader delegate is closed; for any other delegate, listeners are
            // still told onClosed.
            if (delegate instanceof URLClassLoader)
            {
                ((URLClassLoader) delegate).close();
            }
        }
        catch( IOException e )
        {
            LogManager.getDefaultLogger().error( e );
        }
        // Iterating over a copy lets a listener remove itself in onClosed without disturbing this
        // loop.
        for( UpdateListener listener : new ArrayList<UpdateListener>( listeners ) )
        {
            listener.onClosed( UpdateableClassLoaderImpl.this );
        }
    }

    /**
     * Informs all listeners that a url was added.
     */
    private void notifyUrlAdded( URL url )
    {
        for( int i = 0; i < listeners.size(); i++ )
        {
            listeners.get( i ).onUrlAdded( url );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyUpdated()
    {
        for( int i = 0; i < listeners.size(); i++ )
        {
            listeners.get( i ).onUpdated( UpdateableClassLoaderImpl.this );
        }
    }

}
