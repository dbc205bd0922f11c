package com.inet.classloader;

import com.inet.classloader.api.UrlClassLoaderApi;

import java.net.URL;

/**
 * A ClassLoader that allows the changes of the class path.
 */
public interface UpdateableClassLoader extends UrlClassLoaderApi
{

    /**
     * Add a path or a url to the class loader. It will be converted in a proper Url
     *
     * @param path the url or path as String
     */
    public void addPath( String path );

    /**
     * Add multiple Urls at once
     *
     * @param urls the urls to add, in the given order
     */
    public void addUrls( URL[] urls );

    /**
     * Add a new listener for changes to the ClassLoader
     *
     * @param listener the listener which is informed on changes
     */
    public void addListener( UpdateListener listener );

    /**
     * Remove a previously added listener
     *
     * @param listener the listener that should not be informed about changes
     */
    public void removeListener( UpdateListener listener );

    /**
     * Close the class loader and clean up resources if any. Afterwards all listeners are informed via
     * {@link UpdateListener#onClosed(UpdateableClassLoader)}.
     */
    public void close();

    /**
     * Informs all UpdateListeners about a change of this ClassLoader.
     */
    public void notifyUpdated();

    /**
     * A listener for changes on this ClassLoader
     */
    public interface UpdateListener
    {

        /**
         * Informs all registered listeners that a new URL was added
         *
         * @param url    url that was added
         */
        public void onUrlAdded( URL url );

        /**
         * Informs all registered listeners that the ClassLoader was closed.
         *
         * @param loader the ClassLoader that was closed. Open resources and references to this ClassLoader should be
         *               cleaned up.
         */
        public void onClosed( UpdateableClassLoader loader );

        /**
         * The method notifyUpdated() on {@link UpdateableClassLoader} was called.
         *
         * @param loader the classLoader on which the change was done
         */
        public void onUpdated( UpdateableClassLoader loader );

    }
}
