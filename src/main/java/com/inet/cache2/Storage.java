package com.inet.cache2;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Storage for a cache that stored all information in a backend storage. This means the cache holds not all values in
 * the memory this holds all stored value in the storage.
 */
public abstract class Storage<K,V> {

    /**
     * Store a reference to the value of this key. The value may be restored later with the key. The call of this
     * method may take some time as the value is stored.
     * 
     * @param key identifies the value
     * @param value the value to store
     * @return a reference to the value, or null if the storage does not store values
     * @throws Exception if the value can't be store at this time
     */
    @Nullable
    abstract ValueRef<K,V> store( K key, V value ) throws Exception;

    /**
     * Close this storage to avoid unused files or files that not overwritten.<br>
     * This method is allowed to removes all the values from the stored. But it is also allowed not to do that.
     *
     * @throws IOException if values can't be stored or removed from the store
     */
    abstract void finish() throws IOException;

    /**
     * The cache will be deleted and the device or memory that stored the values should be cleaned up.
     */
    @Override
    protected abstract void finalize();

}
