package com.inet.cache2;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * A null storage. This means no values are stored at all.
 */
public class NullStore<K,V> extends Storage<K,V> {

    /**
     * Does not store the value.
     * 
     * @param key identifies the value
     * @param value the value to store
     * @return always null
     * @throws Exception never thrown here
     */
    @Override
    @Nullable
    ValueRef<K,V> store( Object key, Object value ) throws Exception {
        // Returning null tells CacheEntry to keep the value in memory. Nothing is ever written.
        return null;
    }

    /**
     * Close this storage to avoid unused files or files that not overwritten.<br>
     * This method is allowed to removes all the values from the stored. But it is also allowed not to do that.
     */
    @Override
    void finish() throws IOException {
    }

    /**
     * Nothing to release, since nothing is stored.
     */
    @Override
    protected void finalize() {
    }

}
