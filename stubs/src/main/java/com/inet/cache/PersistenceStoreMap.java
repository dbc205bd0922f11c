// Stand-in for the platform's class com.inet.cache.PersistenceStoreMap (the maker's platform is not served by any registry).
package com.inet.cache;

import com.inet.persistence.Persistence;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;

/**
 * A {@link HardDiskStoreMap} whose files stay in the given folder, so that its entries are there again when the
 * folder is opened later.
 */
public class PersistenceStoreMap extends HardDiskStoreMap {

    /**
     * Open the map in the folder.
     * @param path the folder of the entries, a path in the persistence
     */
    public PersistenceStoreMap( String path ) {
        super( folder( path ) );
    }

    private static File folder( String path ) {
        try {
            return new File( Persistence.getInstance().resolve( path ).toURL().toURI() );
        } catch( URISyntaxException e ) {
            throw new IllegalArgumentException( e );
        }
    }

    /**
     * Write the values held in memory to the folder.
     */
    public void close() {
        try {
            swapAll();
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }
}
