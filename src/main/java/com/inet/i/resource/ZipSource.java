package com.inet.i.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Interface for Zip sources.
 */
public interface ZipSource {

    /**
     * Return the zip resource name.
     * 
     * @return the zip resource name
     */
    String getName();

    /**
     * Return a entry from the zip resource.
     * 
     * @param name the absolute path of the entry with "/" as directory divider
     * @return the entry or null
     * @throws IOException if an I/O error has occurred when searching for the entry
     */
    ZipEntry getEntry( String name ) throws IOException;

    /**
     * Close this zip source.
     * 
     * @throws IOException if an I/O error has occurred
     */
    void close() throws IOException;

    /**
     * Get a InputStream for a entry.
     * 
     * @param entry the entry that should be read
     * @return the InputStream or null if no such entry exists
     * @throws IOException if an I/O error has occurred
     */
    InputStream getInputStream( ZipEntry entry ) throws IOException;
}
