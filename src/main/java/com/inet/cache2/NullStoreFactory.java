package com.inet.cache2;

import javax.annotation.Nonnull;

/**
 * Store factory that produce NULL storages.
 */
public class NullStoreFactory<K,V> extends StorageFactory<K,V> {

    /**
     * Create a storage instance that is used to store the cache values.
     *
     * @return the created store.
     */
    @Nonnull
    @Override
    public Storage<K,V> createStorage() {
        // Each call returns a new store, which holds no state.
        return new NullStore<K,V>();
    }

}
