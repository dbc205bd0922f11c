// Stand-in for the platform's class com.inet.cache.internal.AbstractMap (the maker's platform is not served by any registry).
package com.inet.cache.internal;

import java.io.IOException;

/**
 * Base of the store maps: a map whose values may be kept in memory or moved to another storage.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public abstract class AbstractMap<K, V> extends java.util.AbstractMap<K, V> {

    /**
     * Get a value only if it is held in memory; a value that was moved to the storage is not loaded.
     * @param key the key
     * @return the value or null
     */
    public abstract V getIfInMemory( Object key );

    /**
     * @return the estimated bytes of the values held in memory
     */
    public abstract long getMemorySize();

    /**
     * @return the bytes of the values moved to the disk
     */
    public abstract long getSwapSize();

    /**
     * Move all values that are held in memory to the storage, if this map has one.
     * @throws IOException if writing fails
     */
    public abstract void swapAll() throws IOException;
}
