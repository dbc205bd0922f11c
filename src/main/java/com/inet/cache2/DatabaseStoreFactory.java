package com.inet.cache2;

import com.inet.cache.CacheSource;

import java.net.InetAddress;
import java.sql.SQLException;

import javax.annotation.Nonnull;

/**
 * Store factory that produce database storages.
 */
public class DatabaseStoreFactory<K,V> extends StorageFactory<K,V> {

    private final CacheSource source;

    private final String tableName;

    /**
     * Hash of the local host address, written as HOST_ID so each host deletes only its own
     * leftover rows at startup.
     */
    static final int hostHash;

    static {
        try {
            hostHash = InetAddress.getLocalHost().hashCode();
        } catch( Throwable ex ) {
            ex.printStackTrace();
            // If the local host can't be resolved, loading this class fails and no database cache
            // can be built.
            throw new NoClassDefFoundError( ex.toString() );
        }
    }

    /**
     * Create a factory for a storage instance.
     * 
     * @param source the source for the cache
     * @param tableName the name of the table (or special table format)
     */
    public DatabaseStoreFactory( CacheSource source, String tableName ) {
        this.source = source;
        this.tableName = tableName;
    }

    /**
     * Create a storage instance that is used to store the cache values.
     *
     * @return the created store.
     * @throws SQLException if the storage is not allowed to use the storage device or memory
     */
    @Override
    @Nonnull
    public Storage<K,V> createStorage() throws SQLException {
        // Each call makes a new store with its own CACHE_ID.
        return new DatabaseStore<K,V>( source, tableName );
    }

}
