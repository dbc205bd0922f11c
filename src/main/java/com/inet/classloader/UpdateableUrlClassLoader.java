package com.inet.classloader;

import com.inet.classloader.api.UrlClassLoaderApi;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Just a subclass to URLClassLoader so we can use addURL().
 */
public class UpdateableUrlClassLoader extends URLClassLoader implements UrlClassLoaderApi 
{

    /**
     * @param parent parent class loader
     */
    public UpdateableUrlClassLoader( ClassLoader parent )
    {
        // Starts with no URLs, so until addUrl is called every lookup is answered by the parent.
        super(new URL[0], parent);
    }

    /**
     * Adds the specified url to the class loader.
     *
     * @param url The url to add
     */
    @Override
    public void addUrl( URL url )
    {
        // Exposes the protected URLClassLoader.addURL.
        super.addURL( url );
    }

    /**
     * Gets a list of the URLs of class loader.
     *
     * @return An array of all urls
     */
    @Override
    public URL[] getUrls()
    {
        return super.getURLs();
    }

}
