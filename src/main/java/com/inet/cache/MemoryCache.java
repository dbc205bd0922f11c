package com.inet.cache;

import com.inet.cache2.AbstractCache;
import com.inet.cache2.NullStoreFactory;

/**
 * Cache that stores all information in the memory. No files or databases are used.
 */
public class MemoryCache<K,V> extends AbstractCache<K,V> {

    /**
     * Create a new MemoryCache instance
     */
    public MemoryCache() {
        // The null store never keeps values, so evicting an entry releases nothing and every value
        // stays on the heap.
        this( new NullStoreFactory<K,V>(), CachePolicy.FrequentlyChanged );
    }

    /**
     * Create a new MemoryCache instance
     * 
     * @param factory used to create the memory storage
     * @param policy which is used to flag how frequently the object changes
     */
    private MemoryCache( NullStoreFactory<K,V> factory, CachePolicy policy ) {
        super( factory, factory.createStorage(), policy );
    }

}
