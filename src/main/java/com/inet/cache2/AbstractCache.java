/*
 * Keeps every key in memory in a LinkedHashMap in access order, mapped to a CacheEntry node that
 * holds the value or a reference to it in the Storage built by the factory. Map operations go
 * through this map; new entries are registered with MemoryWatcher, reads and overwrites touch
 * them, and removals evict them. Expiration is checked lazily when an entry is read or sized, not
 * by a background sweep. The entry set view exposes the CacheEntry nodes directly, so reading a
 * value through it may load the value back from storage.
 */
package com.inet.cache2;

import com.inet.cache.Cache2;
import com.inet.cache.CachePolicy;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * An implementation of the Map interface. In addition, values stored in the map can be moved from the heap memory
 * into a storage. The keys are kept in the heap in access order.
 *
 *
 * @param <K> the type of keys maintained by this map
 * @param <V> the type of mapped values
 */
public abstract class AbstractCache<K,V> implements Cache2<K,V> {
    private final StorageFactory<K,V> factory;

    private Storage<K,V> storage;

    private int            expirationSeconds;

    private boolean        refreshOnAccess;

    private final CachePolicy policy;

    protected AbstractCache( StorageFactory<K,V> factory, Storage<K,V> storage, CachePolicy policy ) {
        this.factory = factory;
        this.storage = storage;
        this.policy = policy;
        MemoryWatcher.track( storage );
    }

    @Override
    public void setExpiration( int expirationSeconds, boolean refreshOnAccess ) {
        this.expirationSeconds = expirationSeconds;
        // Renewal is only switched on when a positive lifetime is set. Existing entries keep their
        // creation deadline unless get renews them with the new seconds.
        this.refreshOnAccess = refreshOnAccess && expirationSeconds > 0;
    }

    @Nullable
    ValueRef<K,V> store( K key, V value ) throws Exception {
        // Called by CacheEntry when saving or evicting. A null result, as from NullStore, means
        // nothing was stored and the entry keeps its value in memory.
        return storage.store( key, value );
    }

    // delegate methods
    private Map<K,CacheEntry<K,V>> map = new LinkedHashMap<K,CacheEntry<K,V>>( 16, 0.75f, true );

    /**
     * Created on first call to entrySet and then reused.
     */
    private Set<Entry<K,V>> entrySet;

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey( Object key ) {
        return map.containsKey( key );
    }

    @Override
    public boolean containsValue( Object value ) {
        // Goes through the entry view, so getValue may load each value back from storage. Expiry
        // is not checked here.
        Iterator<Entry<K,V>> iterator = entrySet().iterator();
        if( value == null ) {
            while( iterator.hasNext() ) {
                if( iterator.next().getValue() == null ) {
                    return true;
                }
            }
        } else {
            while( iterator.hasNext() ) {
                if( value.equals( iterator.next().getValue() ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public V get( Object key ) {
        CacheEntry<K,V> cacheEntry = map.get( key );
        if( cacheEntry == null ) {
            return null;
        }
        // With renewal, a live entry gets a new deadline: for 60 seconds, a read 50 seconds after
        // creation pushes the deadline to 110 seconds after creation.
        boolean expired = refreshOnAccess ? cacheEntry.expireOrRenew( expirationSeconds ) : cacheEntry.isExpired();
        if( expired ) {
            // The entry is taken out of the map before it is cleared, so no later lookup finds a
            // node with a released value.
            map.remove( key );
            cacheEntry.clear();
            return null;
        } else {
            V value = cacheEntry.getValue();
            MemoryWatcher.touch( cacheEntry );
            return value;
        }
    }

    @Override
    public V put( K key, V value ) {
       CacheEntry<K,V> cacheEntry = map.get( key );
       if( cacheEntry == null ) {
           // The CacheEntry constructor throws NullPointerException for a null key or value, so
           // such a put adds nothing to the map.
           cacheEntry = new CacheEntry<K,V>( key, value, this, expirationSeconds );
           map.put( key, cacheEntry );
           MemoryWatcher.register( cacheEntry );
           return null;
       } else {
           MemoryWatcher.touch( cacheEntry );
           // An existing entry keeps its old deadline. Its storage reference is dropped, so the
           // new value is stored again on the next eviction.
           return cacheEntry.setValue( value );
       }
    }

  /**
   * Moves the value to storage and returns the stored byte size. It returns 0 for a missing or
   * expired key, an already evicted value, or a storage that stores nothing. The expiry check
   * never renews the deadline.
   */
  public int getEntrySize( K key ) throws Exception {
    CacheEntry<K,V> cacheEntry = map.get( key );
    if( cacheEntry == null ) {
      return 0;
    }
    if( cacheEntry.isExpired() ) {
      map.remove( key );
      cacheEntry.clear();
      return 0;
    } else {
      return cacheEntry.evictValue();
    }
  }

    @Override
    public V remove( Object key ) {
        CacheEntry<K,V> cacheEntry = map.remove( key );
        if( cacheEntry == null ) {
            return null;
        }
        MemoryWatcher.evict( cacheEntry );
        // peekValue returns only the in-memory value and does not read the storage.
        return cacheEntry.peekValue();
    }

    @Override
    public void putAll( Map<? extends K,? extends V> m ) {
        for( Entry<? extends K,? extends V> e : m.entrySet() ) {
            put( e.getKey(), e.getValue() );
        }
    }

    @Override
    public void clear() {
        Iterator<Entry<K,CacheEntry<K,V>>> iterator = map.entrySet().iterator();
        while( iterator.hasNext() ) {
            Entry<K,CacheEntry<K,V>> entry = iterator.next();
            iterator.remove();
            entry.getValue().clear();
        }
        map.clear();
    }

    @Override
    public Set<K> keySet() {
        return map.keySet();
    }

    @Override
    public Collection<V> values() {
        // Values can only be reached through get or entrySet.
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Entry<K,V>> entrySet() {
        if( entrySet == null ) {
            entrySet = new EntrySet();
        }
        return entrySet;
    }

    private class EntrySet extends AbstractSet<Entry<K,V>> {

        /**
         * A live view of the map, so later puts and removals show up here.
         */
        private final Set<Entry<K,CacheEntry<K,V>>> entries = map.entrySet();

        @Override
        public Iterator<Entry<K,V>> iterator() {
            return new Iterator<Entry<K,V>>() {
                private final Iterator<Entry<K,CacheEntry<K,V>>> delegate = entries.iterator();
                private CacheEntry<K,V>                          current;

                @Override
                public boolean hasNext() {
                    return delegate.hasNext();
                }

                @Override
                public Entry<K,V> next() {
                    // The CacheEntry itself is the returned Map.Entry. It is kept so that remove
                    // can clear it.
                    return current = delegate.next().getValue();
                }

                @Override
                public void remove() {
                    delegate.remove();
                    current.clear();
                }
            };
        }

        @Override
        public boolean isEmpty() {
            return entries.isEmpty();
        }

        @Override
        public int size() {
            return entries.size();
        }

        @Override
        public boolean remove( Object o ) {
            // Only CacheEntry objects are accepted; any other Map.Entry is not found and leaves
            // the map unchanged.
            if( o instanceof CacheEntry ) {
                @SuppressWarnings( "unchecked" )
                CacheEntry<K,V> e = (CacheEntry<K,V>)o;
                e.clear();
                return (map.remove( e.getKey() ) != null);
            } else {
                return false;
            }
        }

    }
}
