package com.inet.cache2;

import java.util.ConcurrentModificationException;

/**
 * References the value of an entry stored in a database with its record id and the size of the data.
 */
class DbValueRef<K,V> extends ValueRef<K,V> {
    
    private final DatabaseStore<K,V> store;

    /**
     * Generated ID of this entry's row in the cache table.
     */
    private final int id;

    /**
     * Serialized length in bytes of key and value together. It is returned when the value is
     * evicted.
     */
    private final int size;

    DbValueRef( DatabaseStore<K,V> store, int id, int size ) {

        this.store = store;
        this.id = id;
        this.size = size;
    }

    @Override
    public void load( CacheEntry<K,V> cacheEntry ) throws ConcurrentModificationException {
          store.readValue( cacheEntry, id );
    }

    @Override
    int getSize() {
      return size;
    }
}
