// Stand-in for the platform's class com.inet.persistence.StorageEntry (the maker's platform is not served by any registry).
// The storage of the host (its drive) is the folder "drive" in the folder of the persistence; its entries are
// addressed by file URLs into that folder.
package com.inet.persistence;

import com.inet.persistence.file.FilePersistence;
import com.inet.persistence.file.FileRandomAccessRead;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A file or folder of the storage of the host.
 */
public class StorageEntry {

    private final File file;

    private StorageEntry( File file ) {
        this.file = file;
    }

    /**
     * @param url the URL of an entry
     * @return the entry or null if the URL does not address the storage
     */
    @Nullable
    public static StorageEntry resolve( URL url ) {
        if( url == null || !"file".equals( url.getProtocol() ) || !(Persistence.getInstance() instanceof FilePersistence) ) {
            return null;
        }
        try {
            File drive = ((FilePersistence)Persistence.getInstance()).getPersistenceFolder().resolve( "drive" ).toFile().getCanonicalFile();
            File file = new File( url.toURI() ).getCanonicalFile();
            return file.toPath().startsWith( drive.toPath() ) ? new StorageEntry( file ) : null;
        } catch( IOException | URISyntaxException | IllegalArgumentException ex ) {
            return null;
        }
    }

    /**
     * @return the name
     */
    public String getName() {
        return file.getName();
    }

    /**
     * @return the path of the file
     */
    public String getPath() {
        return file.getPath();
    }

    /**
     * @return true if the file or folder exists
     */
    public boolean exists() {
        return file.exists();
    }

    /**
     * @return the size of the file
     */
    public long size() {
        return file.length();
    }

    /**
     * @return the time of the last change
     */
    public long lastModified() {
        return file.lastModified();
    }

    /**
     * @return read access to the file or null if it is no file
     * @throws IOException if the file can not be opened
     */
    @Nullable
    public RandomAccessRead getRandomAccessRead() throws IOException {
        return file.isFile() ? new FileRandomAccessRead( file ) : null;
    }

    /**
     * @return the entries of the folder, sorted by name
     */
    /**
     * @return the content of a file, null for a folder or a missing entry
     * @throws IOException if the file can not be read
     */
    @Nullable
    public InputStream getInputStream() throws IOException {
        return file.isFile() ? new FileInputStream( file ) : null;
    }

    public List<StorageEntry> getChildren() {
        List<StorageEntry> children = new ArrayList<>();
        File[] files = file.listFiles();
        if( files != null ) {
            Arrays.sort( files );
            for( File child : files ) {
                children.add( new StorageEntry( child ) );
            }
        }
        return children;
    }
}
