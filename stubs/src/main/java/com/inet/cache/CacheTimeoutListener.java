// Stand-in for the platform's interface com.inet.cache.CacheTimeoutListener (the maker's platform is not served by any registry).
package com.inet.cache;

/**
 * Listener that is told when an entry of a {@link MemoryStoreMap} is removed because its time ran out.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public interface CacheTimeoutListener<K, V> {

    /**
     * Handles an entry that was removed from the map because of its timeout.
     * @param key the key of the entry
     * @param value the value of the entry
     */
    void handleTimeout( K key, V value );

    /**
     * The entry was removed from the map because of its timeout; passes it to {@link #handleTimeout(Object, Object)}.
     * @param key the key of the entry
     * @param value the value of the entry
     */
    default void timeout( K key, V value ) {
        handleTimeout( key, value );
    }
}
