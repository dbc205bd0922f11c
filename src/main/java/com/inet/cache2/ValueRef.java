package com.inet.cache2;

import java.util.ConcurrentModificationException;

/**
 * References the value of an entry stored in a {@link Storage}.
 */
public abstract class ValueRef<K,V> {

    /**
     * Load the value for the cache entry. This value is only fetched once.
     *
     * @param cacheEntry the entry that holds the other parts
     * @throws ConcurrentModificationException if the value is not correct anymore
     */
    public abstract void load( CacheEntry<K,V> cacheEntry ) throws ConcurrentModificationException;

    /**
     * @return the size of the referenced value
     */
    abstract int getSize();
}
