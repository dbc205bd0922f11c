/*
 * Adapts one already open InputStream to the Resource interface as a single non-directory entry
 * that always reports itself as existing. Name, absolute path and path all return the given name.
 * getInputStream hands out the same stream each time, so every caller continues from the current
 * read position. Resources from resolve carry no stream, and the archive view from openZip finds
 * no entries.
 */
package com.inet.i.resource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

import javax.annotation.Nonnull;

/**
 * {@link Resource} that provides a stream.
 */
public class StreamResource implements Resource {

    private String      name;

    private long        lastModified;

    private InputStream stream;

    /**
     * Create a new instance.
     * 
     * @param name the name of the resource
     * @param lastModified the modification time
     * @param stream the stream from this resource
     */
    public StreamResource( String name, long lastModified, InputStream stream ) {
        this.name = name;
        this.lastModified = lastModified;
        this.stream = stream;
    }

    @Override
    public Resource resolve( String child ) {
        // The child gets modification time zero and no stream, so its getInputStream throws
        // FileNotFoundException.
        return new StreamResource( child, 0, null );
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public String getAbsolutePath() {
        return name;
    }

    @Override
    public Resource[] listResources() {
        return null;
    }

    @Override
    public ZipSource openZip() throws ZipException, IOException {
        // No entries are ever found: getEntry and getInputStream return null, and close does
        // nothing.
        return new ZipSource() {

            @Override
            public String getName() {
                return name;
            }

            @Override
            public InputStream getInputStream( ZipEntry entry ) throws IOException {
                return null;
            }

            @Override
            public ZipEntry getEntry( String name ) throws IOException {
                return null;
            }

            @Override
            public void close() throws IOException {
            }
        };
    }

    @Override
    public String getPath() {
        return name;
    }

    @Override
    public long lastModified() {
        return lastModified;
    }

    @Nonnull
    @Override
    public URL getURL() throws MalformedURLException {
        return null;
    }

    @Nonnull
    @Override
    public InputStream getInputStream() throws FileNotFoundException {
        // A null stream, as passed by resolve, is reported as missing content rather than
        // returned.
        if( stream == null ) {
            throw new FileNotFoundException( "There is no content available for '" + name + "'" );
        }
        return stream;
    }

    /**
     * Close the stream when it is not used any longer.
     * {@inheritDoc}
     */
    @Override
    protected void finalize() throws Throwable {
        // Runs when the garbage collector finalizes this object; a close failure is ignored
        // because there is no caller to report it to.
        if( stream != null ) {
            try {
                stream.close();
            } catch( IOException e ) {
                // nothing to do
            }
        }
    }
}
