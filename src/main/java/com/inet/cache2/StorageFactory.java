package com.inet.cache2;

import javax.annotation.Nonnull;

/**
 * Factory to create the storage instance for a cache implementation.
 */
public abstract class StorageFactory<K,V> {

    /**
     * Create a storage instance that is used to store the cache values.
     *
     * @return the created store.
     * @throws Exception if the storage is not allowed to use the storage device or memory
     */
    @Nonnull abstract public Storage<K,V> createStorage() throws Exception;

}
