/*
 * Frees cache values when the heap pool nears its limit. A single private instance, created during
 * static initialization, registers itself with the platform memory bean so that threshold
 * notifications reach handleNotification. That method walks the entry ring anchored at head and
 * evicts values until usage falls below the threshold. register, touch, evict and the shutdown
 * hook all synchronize on that same instance, keeping lruEntries and the ring in step.
 */
package com.inet.cache2;

import com.inet.logging.LogManager;
import com.inet.logging.Logger2;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

/**
 * Removes cache entries if threshold values are reached.
 */
public class MemoryWatcher implements NotificationListener {

    static final Logger2 LOG = LogManager.getLogger( "Cache");

    /**
     * First heap pool that supports a collection usage threshold, or null when none does; the
     * constructor sets thresholds and registers the listener only when this is non-null.
     */
    private static final MemoryPoolMXBean heapPool = findHeapPool();

    /**
     * Access-ordered map whose keys mirror the entries linked into the ring; handleNotification
     * reads only its size, and an empty map ends a notification early.
     */
    private static final Map<CacheEntry<?, ?>, Object> lruEntries = new LinkedHashMap<CacheEntry<?, ?>, Object>( 16, 0.75f, true );
    // sentinel of the eviction list
    private static final CacheEntry head = new CacheEntry<Object, Object>( "", "", null, 0 );

	/**
	 * Weak keys let storages be collected without being unregistered; only those still reachable
	 * at shutdown are finalized.
	 */
	private static final Map<Storage<?, ?>, Object> weakRefs = new WeakHashMap<Storage<?, ?>, Object>();

    /**
     * Must stay declared after heapPool, because static fields initialize in order and this
     * constructor reads heapPool.
     */
    private static final MemoryWatcher LOCK = new MemoryWatcher();

    /**
     * Watch the used heap pool for threshold events.
     */
    private MemoryWatcher() {
        if( heapPool != null ) {
            // Sets the collection threshold to 85% of the pool maximum, e.g. 850 MB for a 1000 MB
            // maximum, unless one is already set.
            setCollectionThreshold( 0.85 );
            // register
            NotificationEmitter emitter = (NotificationEmitter)ManagementFactory.getMemoryMXBean();
            emitter.addNotificationListener( this, null, null );
        }
		Runtime.getRuntime().addShutdownHook( new FinalizerHook() );
    }

    /**
     * Get the maximum heap size.
     * @return maximum bytes
     */
    public static long getMaxMemory() {
        return heapPool.getUsage().getMax();
    }

    private static void setCollectionThreshold( double fraction ) {
        if( heapPool.getCollectionUsageThreshold() == 0 ) {
            long threshold = (long)(getMaxMemory() * fraction);
            heapPool.setCollectionUsageThreshold( threshold );
        }
    }

    private static MemoryPoolMXBean findHeapPool() {
        List<MemoryPoolMXBean> beans = ManagementFactory.getMemoryPoolMXBeans();

        for( MemoryPoolMXBean bean : beans ) {
            if( bean.getType() == MemoryType.HEAP && bean.isCollectionUsageThresholdSupported() ) {
                return bean;
            }
        }
        return null;
    }

    @Override
    public void handleNotification( Notification notification, Object userHandback ) {
        System.err.println( notification );
        String notificationType = notification.getType();
        synchronized( LOCK ) {
            long count = getUsageExcess( notificationType );
            int entries = lruEntries.size();
            System.err.println( "size:" + entries );
            if( entries == 0 ) {
                return;
            }

            System.err.println( count );

            CacheEntry entry = head.getNext();
            System.err.println( head + " " + entry );
            while( entry != head ) {

                System.err.println( entry );
                try {
                    // The value evictValue returns is subtracted from the estimated excess; e.g.
                    // an excess of 1000 bytes less 600 leaves 400, so the walk goes on.
                    count -= entry.evictValue();
                } catch( Exception ex ) {
                    LOG.debug( ex );
                }

                evict( entry );

                // Once the estimate turns negative, a collection is requested and the real excess
                // re-read; the walk stops only if that is negative too.
                if( count < 0 ) {
                    System.gc();
                    count = getUsageExcess( notificationType );
                    System.err.println( "count:" + count );
                    if( count < 0 ) {
                        return;
                    }
                }
                entry = entry.getNext();
            }
            System.gc();
        }
    }

    // bytes above the threshold that caused the notification
    private static long getUsageExcess( String notificationType ) {
        // Threshold-exceeded notifications compare current usage with the usage threshold; any
        // other type compares usage after the last collection with the collection threshold.
        if( notificationType.equals( MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED ) ) {
            return heapPool.getUsage().getUsed() - heapPool.getUsageThreshold();
        } else {
            return heapPool.getCollectionUsage().getUsed() - heapPool.getCollectionUsageThreshold();
        }
    }

    public static void register( CacheEntry<?, ?> cacheEntry ) {
        synchronized( LOCK ) {
            lruEntries.put( cacheEntry, null );
            // Links the entry after the sentinel, where handleNotification starts its walk.
            cacheEntry.insertAfter( head );
        }
    }

    public static void touch( CacheEntry<?, ?> cacheEntry ) {
        synchronized( LOCK ) {
            cacheEntry.remove();
            cacheEntry.insertAfter( head );
        }
    }

    public static void evict( CacheEntry<?, ?> cacheEntry ) {
        synchronized( LOCK ) {
            lruEntries.remove( cacheEntry );
            cacheEntry.remove();
        }
    }

    public static void track( Storage<?, ?> storage ) {
        synchronized( LOCK ) {
            weakRefs.put( storage, null );
        }
    }
	
	/**
	 * Runs as a JVM shutdown hook under the shared lock, calling finalize on each storage still
	 * held in weakRefs.
	 */
	class FinalizerHook extends Thread {
		
		@Override
		public void run() {
			synchronized( MemoryWatcher.LOCK ) {
				for( Storage<?,?> storage : weakRefs.keySet() ) {
					storage.finalize();
				}
			}
		}
	}
}
