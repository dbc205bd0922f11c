package com.inet.classloader.api;

import java.net.URL;

/**
 * ClassLoader API to manage URLs.  
 */
public interface UrlClassLoaderApi
{
    
    /**
     * Adds the specified url to the class loader.
     *
     * @param url The url to add
     */
    public void addUrl( URL url );
    
    /**
     * Gets a list of the URLs of class loader.
     *
     * @return An array of all urls
     */
    public URL[] getUrls();

}
