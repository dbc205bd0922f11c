package com.inet.cache;

import com.inet.cache2.AbstractCache;
import com.inet.cache2.FileStoreFactory;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Cache that stores the values in a file. This means the cache holds the keys in the memory but the values can be
 * moved to the hard-disk.
 */
public class FileCache<K,V> extends AbstractCache<K,V> implements Cache2<K,V> {

    /**
     * Create a new FileCache instance
     * 
     * @param directory the directory used to store the data, if null a temp location is used.
     * @throws IOException if there are errors writing the data to the file system
     */
    public FileCache( @Nullable File directory ) throws IOException {
        // Defaults to the Normal policy.
        this( directory, CachePolicy.Normal );
    }

    /**
     * Create a new FileCache instance
     * 
     * @param directory the directory used to store the data, if null a temp location is used.
     * @param policy which is used to flag how frequently the object changes
     * @throws IllegalStateException if the directory can't be used
     */
    public FileCache( @Nullable File directory, CachePolicy policy ) throws IllegalStateException {
        // The factory checks free disk space at once and throws IllegalStateException under 1 GB,
        // before any file is created.
        this( new FileStoreFactory<K,V>( directory ), policy );
    }

    /**
     * Create a new FileCache instance
     * 
     * @param factory used to create the file storage
     * @param policy which is used to flag how frequently the object changes
     * @throws IllegalStateException if the directory can't be used
     */
    private FileCache( FileStoreFactory<K,V> factory, CachePolicy policy ) throws IllegalStateException {
        // Each FileCache gets its own data file, created here in the factory's directory.
        super( factory, factory.createStorage(), policy );
    }
}
