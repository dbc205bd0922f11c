// Stand-in for the platform's class com.inet.cache.MemoryStoreMap (the maker's platform is not served by any registry).
package com.inet.cache;

import com.inet.cache.internal.AbstractMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * A map that holds its values in memory. With a timeout, an entry that was not used for the timeout is removed and
 * the timeout listeners are told; a timeout check may keep such an entry.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class MemoryStoreMap<K, V> extends AbstractMap<K, V> {

    private static final Timer TIMER = new Timer( "MemoryStoreMap timeout", true );

    private final Map<K, V> values = new HashMap<>();

    private final Map<K, Long> lastAccess = new HashMap<>();

    private final List<CacheTimeoutListener<K, V>> listeners = new CopyOnWriteArrayList<>();

    private Predicate<Map.Entry<K, V>> timeoutCheck;

    private long timeoutMillis;

    private boolean refreshOnAccess;

    private TimerTask task;

    /**
     * Create a map.
     * @param timeout seconds after which an unused entry is removed, 0 or less for never
     * @param refreshOnAccess true if reading an entry restarts its timeout, false if only writing does
     */
    public MemoryStoreMap( int timeout, boolean refreshOnAccess ) {
        setTimeout( timeout, refreshOnAccess );
    }

    /**
     * Change the timeout.
     * @param timeout seconds after which an unused entry is removed, 0 or less for never
     * @param refreshOnAccess true if reading an entry restarts its timeout, false if only writing does
     */
    public synchronized void setTimeout( int timeout, boolean refreshOnAccess ) {
        this.timeoutMillis = timeout > 0 ? timeout * 1000L : 0;
        this.refreshOnAccess = refreshOnAccess;
        if( task != null ) {
            task.cancel();
            task = null;
        }
        if( timeoutMillis > 0 ) {
            WeakReference<MemoryStoreMap<K, V>> ref = new WeakReference<>( this );
            task = new TimerTask() {
                @Override
                public void run() {
                    MemoryStoreMap<K, V> map = ref.get();
                    if( map == null ) {
                        cancel();
                    } else {
                        map.removeTimedOut();
                    }
                }
            };
            long period = Math.min( timeoutMillis, 60000 );
            TIMER.schedule( task, period, period );
        }
    }

    /**
     * Set a check that is asked before a timed out entry is removed.
     * @param timeoutCheck returns true if the entry may be removed
     */
    public synchronized void setTimeoutCheck( Predicate<Map.Entry<K, V>> timeoutCheck ) {
        this.timeoutCheck = timeoutCheck;
    }

    /**
     * Add a listener that is told about removed timed out entries.
     * @param listener the listener
     */
    public void addTimeoutListener( CacheTimeoutListener<K, V> listener ) {
        listeners.add( listener );
    }

    /**
     * Remove the entries whose timeout ran out and that the timeout check lets go, and tell the listeners.
     */
    void removeTimedOut() {
        List<Map.Entry<K, V>> removed = new ArrayList<>();
        synchronized( this ) {
            long limit = System.currentTimeMillis() - timeoutMillis;
            for( Iterator<Map.Entry<K, Long>> it = lastAccess.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<K, Long> access = it.next();
                if( access.getValue() > limit ) {
                    continue;
                }
                Map.Entry<K, V> entry = new java.util.AbstractMap.SimpleImmutableEntry<>( access.getKey(), values.get( access.getKey() ) );
                if( timeoutCheck != null && !timeoutCheck.test( entry ) ) {
                    continue;
                }
                it.remove();
                values.remove( access.getKey() );
                removed.add( entry );
            }
        }
        for( Map.Entry<K, V> entry : removed ) {
            for( CacheTimeoutListener<K, V> listener : listeners ) {
                listener.timeout( entry.getKey(), entry.getValue() );
            }
        }
    }

    @Override
    public synchronized V get( Object key ) {
        V value = values.get( key );
        if( refreshOnAccess && value != null ) {
            @SuppressWarnings( "unchecked" )
            K k = (K)key;
            lastAccess.put( k, System.currentTimeMillis() );
        }
        return value;
    }

    @Override
    public synchronized V getIfInMemory( Object key ) {
        return values.get( key );
    }

    @Override
    public synchronized V put( K key, V value ) {
        lastAccess.put( key, System.currentTimeMillis() );
        return values.put( key, value );
    }

    @Override
    public synchronized V remove( Object key ) {
        lastAccess.remove( key );
        return values.remove( key );
    }

    @Override
    public synchronized boolean containsKey( Object key ) {
        return values.containsKey( key );
    }

    @Override
    public synchronized int size() {
        return values.size();
    }

    @Override
    public synchronized void clear() {
        values.clear();
        lastAccess.clear();
    }

    /**
     * @return a copy of the keys
     */
    @Override
    public synchronized Set<K> keySet() {
        return Collections.unmodifiableSet( new java.util.HashSet<>( values.keySet() ) );
    }

    /**
     * @return a copy of the entries
     */
    @Override
    public synchronized Set<Map.Entry<K, V>> entrySet() {
        return Collections.unmodifiableMap( new HashMap<>( values ) ).entrySet();
    }

    @Override
    public synchronized long getMemorySize() {
        long size = 0;
        for( V value : values.values() ) {
            size += MemorySize.getSizeOfObject( value );
        }
        return size;
    }

    /**
     * @return 0, the values are never moved to the disk
     */
    @Override
    public long getSwapSize() {
        return 0;
    }

    /**
     * Nothing to do, the values stay in memory.
     */
    @Override
    public void swapAll() {
        // the values of this map are kept in memory only
    }
}
