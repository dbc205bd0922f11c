package com.inet.cache2;

import java.util.ConcurrentModificationException;

/**
 * References the value of an entry stored in a File with its offset in the file and the size of the data.
 */
class FileValueRef<K,V> extends ValueRef<K,V> {
    
    private final FileStore<K,V> store;

    /**
     * Byte position in the data file where this entry's key and value start.
     */
    private final long offset;

    /**
     * Number of bytes written for key and value together.
     */
    private final int size;

    FileValueRef( FileStore<K,V> store, long offset, int size ) {

        this.store = store;
        this.offset = offset;
        this.size = size;
    }

    @Override
    public void load( CacheEntry<K,V> cacheEntry ) throws ConcurrentModificationException {
          store.load( cacheEntry, offset );
    }

    @Override
    int getSize() {
      return size;
    }
}
