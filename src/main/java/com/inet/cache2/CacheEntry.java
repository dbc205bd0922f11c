package com.inet.cache2;

import java.util.Map;

/**
 * Node for a cache entry. Contains the key and a reference to the value. If the value is no longer used the object can
 * temporally stored in a external storage.
 *
 *
 * @param <K> the type of keys maintained by this map
 * @param <V> the type of mapped values
 */
public class CacheEntry<K,V> implements Map.Entry<K, V> {

    private final K key;

    private V value;

    private final AbstractCache<K,V> owner;

    private ValueRef<K,V>       valueRef;

    private long expiresAt;

    /**
     * prev and next form a circular list. A new entry links only to itself.
     */
    private CacheEntry<K,V> prev = this;

    private CacheEntry<K,V> next = this;

    public CacheEntry( K key, V value, AbstractCache<K, V> owner, int expirationSeconds ) {
      if(key == null) {
        throw new NullPointerException( "key is null for value: "+value );
      }
      if( value == null ) {
        throw new NullPointerException( "value is null for key: " + key );
      }

      this.key = key;
      this.value = value;

      this.owner = owner;

      // set the expiration time
      if( expirationSeconds <= 0 ) {
          expiresAt = Long.MAX_VALUE;
      } else {
          expiresAt = System.currentTimeMillis() + (expirationSeconds*1000L);
      }
    }

    @Override
    public K getKey() {
      return key;
    }

    @Override
    public V getValue() {
        if( value == null ) {
            // A null value means it was moved to storage. Loading sets it back through setValue,
            // which also drops valueRef.
            valueRef.load( this );
        }
        return value;
    }

    @Override
    public V setValue( V value ) {
        Object oldValue = this.value;
        this.value = value;
        // A new value has no stored copy yet, so the old reference is dropped.
        this.valueRef = null;
        return (V)oldValue;
    }

    /**
     * Get the stored value without loading the value from its storage.
     *
     * @return the current value as stored it at the time of call
     */
    V peekValue() {
        return value;
    }
    /**
     * Save the value to a storage. This is only done if the value is newer as the saved.
     *
     * @throws Exception if the value can't be saved.
     */
    void save() throws Exception {
        // Writes only if no stored copy exists. The value stays in memory.
        if( valueRef == null ) {
            valueRef = owner.store( key, value );
        }
    }

    /**
     * Store the value in the storage and release the reference.
     * @return the size of the value released
     * @throws Exception if the value can't be saved.
     */
    int evictValue() throws Exception {
        if( value == null ) {
            return 0;
        }
        ValueRef<K,V> ref = valueRef;
        if( ref == null ) {
            // Reuses an existing stored copy so an unchanged value is not written twice.
            valueRef = ref = owner.store( key, value );
        }
        if( ref == null ) {
            // The storage keeps nothing, so the value must stay in memory.
            return 0;
        } else {
            int size = ref.getSize();
            this.value = null;
            return size;
        }
    }

    /**
     * Remove this object from the MemoryWatcher and release the value reference. The value is not deleted from the
     * stored.
     */
    void clear() {
        MemoryWatcher.evict( this );
        valueRef = null;
        value = null;
    }

    /**
     * Check if the cache entry is expired. Is a refresh has been done on access, expireOrRenew should be called.
     * @return true, if the cache entry is expired
     */
    public boolean isExpired() {
        // Long.MAX_VALUE means the entry never expires.
        return expiresAt != Long.MAX_VALUE && expiresAt < System.currentTimeMillis();
    }

    /**
     * Returns true if expired. Otherwise the deadline moves to now plus expirationSeconds. Entries
     * that never expire are left as they are.
     */
    public boolean expireOrRenew( int expirationSeconds ) {
        if( expiresAt == Long.MAX_VALUE ) {
            return false;
        }
        long current = System.currentTimeMillis();
        if( expiresAt < current ) {
            return true;
        } else {
            expiresAt = current + (expirationSeconds*1000L);
            return false;
        }
    }

    /**
     * Unlinks from the neighbours but leaves this entry's own links unchanged.
     */
    void remove() {
        prev.next = next;
        next.prev = prev;
    }

    /**
     * Links this entry in between vNode.prev and vNode.
     */
    void insertAfter( CacheEntry<K,V> vNode ) {
        next = vNode;
        prev = vNode.prev;
        prev.next = this;
        next.prev = this;
    }

    CacheEntry<K,V> getNext() {
        return next;
    }
}
