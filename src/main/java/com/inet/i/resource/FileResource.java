package com.inet.i.resource;

import com.inet.lib.layout2.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipException;

/**
 * A {@link File} handling of {@link Resource}. This support normal files and directories.
 * 
 */
public class FileResource implements Resource {

    private final File file;

    /**
     * @see File#File(String)
     * @param parent The pathname string
     */
    public FileResource( String parent ) {
        this( new File( parent ) );
    }

    /**
     * Create a resource for a given file.
     * 
     * @param file the file
     */
    public FileResource( File file ) {
        this.file = file;
    }

    /**
     * Return the file for this
     * 
     * @return the file
     */
    public File getFile() {
        return file;
    }

    /**
     * Resolve a file relative to this file.
     * 
     * @param relativeFile the relative path
     * @return the resolved resource
     */
    public FileResource resolveFile( String relativeFile ) {
        // The paths are joined without normalizing, so ".." segments stay in the result.
        return new FileResource( new File( file, relativeFile ) );
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    @Override
    public Resource[] listResources() {
        // listFiles returns null if this is not a directory or cannot be read; that null is passed
        // on.
        File[] subFiles = file.listFiles();
        if( subFiles == null ) {
            return null;
        }
        int count = subFiles.length;
        Resource[] resources = new Resource[count];
        for( int i = 0; i < resources.length; i++ ) {
            // The order is whatever listFiles returns, which is not sorted.
            resources[i] = new FileResource( subFiles[i] );
        }
        return resources;
    }

    @Override
    public ZipSource openZip() throws ZipException, IOException {
        // There is no check that the file is a zip; ZipFile throws ZipException when it is not.
        return new ZipArchive( file );
    }

    @Override
    public String getPath() {
        return file.getPath();
    }

    @Override
    public long lastModified() {
        // Returns 0 if the file does not exist.
        return file.lastModified();
    }
    
    @Override
    public String toString() {
        return file.toString();
    }

    @Override
    public URL getURL() throws MalformedURLException {
        return IoUtils.fileToUrl( file );
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {
        // Each call opens a new stream that the caller must close.
        return new FileInputStream( file );
    }

    @Override
    public Resource resolve( String child ) {
        return resolveFile( child );
    }
}
