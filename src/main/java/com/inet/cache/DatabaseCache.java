package com.inet.cache;

import com.inet.cache2.AbstractCache;
import com.inet.cache2.DatabaseStoreFactory;

import java.sql.SQLException;

/**
 * Cache that stores the values in a database. The keys are held in the memory, the values can be moved to the
 * database.
 */
public class DatabaseCache<K,V> extends AbstractCache<K,V> implements Cache2<K,V> {

    /**
     * Create a new DatabaseCache instance
     * 
     * @param source Contains information used to create a database connection and the name
     * @throws SQLException if there is a database error
     */
    public DatabaseCache( CacheSource source ) throws SQLException {
        // Values go to the table DATACACHE with the Normal policy. Sources that return the same
        // key share that table, and its setup check runs only once per key in this JVM.
        this( new DatabaseStoreFactory<K,V>( source, "DATACACHE" ), CachePolicy.Normal );
    }

    private DatabaseCache( DatabaseStoreFactory<K,V> factory, CachePolicy policy ) throws SQLException {
        // The storage is created during construction, so a database error here makes the
        // constructor fail.
        super( factory, factory.createStorage(), policy );
    }

}
