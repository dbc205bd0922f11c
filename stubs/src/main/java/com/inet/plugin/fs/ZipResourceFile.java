// Stand-in for the platform's class com.inet.plugin.fs.ZipResourceFile (the maker's platform is not served by any registry).
package com.inet.plugin.fs;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An entry of an open zip file.
 */
public class ZipResourceFile implements ResourceFile {

    private final ZipFile zip;

    private final ZipEntry entry;

    /**
     * @param zip the zip file, open while the entry is read
     * @param entry the entry
     */
    public ZipResourceFile( ZipFile zip, ZipEntry entry ) {
        this.zip = zip;
        this.entry = entry;
    }

    @Override
    public ResourceFile createChild( String name ) {
        String path = entry.getName().endsWith( "/" ) ? entry.getName() + name : entry.getName() + '/' + name;
        ZipEntry child = zip.getEntry( path );
        return new ZipResourceFile( zip, child != null ? child : new ZipEntry( path ) );
    }

    @Override
    public String getPath() {
        return entry.getName();
    }

    @Override
    public String getAbsolutePath() {
        return zip.getName() + "!/" + entry.getName();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return zip.getInputStream( entry );
    }
}
