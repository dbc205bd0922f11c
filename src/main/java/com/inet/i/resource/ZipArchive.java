/*
 * Exposes a ZipFile on disk as a ZipSource, forwarding name, entry lookup and entry streams to it.
 * The archive is opened in the constructor and stays open until close is called.
 */
package com.inet.i.resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Plain handling of a zip file that supports an external close() function.
 */
class ZipArchive implements ZipSource {

    private ZipFile zipFile;

    ZipArchive( File file ) throws ZipException, IOException {
        // Opening fails with ZipException or IOException if the file is not a readable zip
        // archive.
        zipFile = new ZipFile( file );
    }

    @Override
    public String getName() {
        return zipFile.getName();
    }

    @Override
    public ZipEntry getEntry( String entry ) {
        return zipFile.getEntry( entry );
    }

    @Override
    public void close() throws IOException {
        zipFile.close();
    }

    @Override
    public InputStream getInputStream( ZipEntry entry ) throws IOException {
        return zipFile.getInputStream( entry );
    }
}
