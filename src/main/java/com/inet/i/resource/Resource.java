package com.inet.i.resource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipException;

import javax.annotation.Nonnull;

/**
 * This is a abstract access to a resource that can be a file, a directory, a zip entry or a stream.
 */
public interface Resource {

    /**
     * Resolve a child path relative to this resource.
     * <p>
     * Normally this is a simple String append but for an {@link FileResource} a call to new File(parent, child) is done. For
     * zip resources ../ are also resolved.
     * </p>
     * 
     * @param child the child path
     * @return the resolved resource
     */
    Resource resolve( String child );

    /**
     * Return the file name.
     * 
     * @return the file name
     * @see File#getName()
     */
    String getName();

    /**
     * Return if this is a directory.
     * 
     * @return true if this is a directory
     * @see File#isDirectory()
     */
    boolean isDirectory();

    /**
     * Return if this resource exists.
     * 
     * @return true if this resource exists
     * @see File#exists()
     */
    boolean exists();

    /**
     * Return the absolute path of this resource.
     * 
     * @return the absolute path
     * @see File#getAbsolutePath()
     */
    String getAbsolutePath();

    /**
     * Return the content resources if this resource is a directory.
     * 
     * @return the resources or null
     * @see File#listFiles()
     */
    Resource[] listResources();

    /**
     * Return a zip handling for this resource if this resource is a zip archive.
     * 
     * @return the {@link ZipSource}
     * @throws ZipException if a ZIP format error has occurred
     * @throws IOException if an I/O error has occurred
     */
    ZipSource openZip() throws ZipException, IOException;

    /**
     * Return a string that contains the complete path to this resource.
     * 
     * @return the path
     * @see File#getPath()
     */
    String getPath();

    /**
     * Return the last modification date.
     * 
     * @return the date
     * @see File#lastModified()
     */
    long lastModified();

    /**
     * Get the {@link URL} of this resource.
     * 
     * @return the url
     * @throws MalformedURLException may be thrown
     */
    @Nonnull
    URL getURL() throws MalformedURLException;

    /**
     * Get a {@link InputStream} for this resource.
     * 
     * @return the stream, never null
     * @throws FileNotFoundException if there is no resource for this
     */
    @Nonnull
    InputStream getInputStream() throws FileNotFoundException;
}
