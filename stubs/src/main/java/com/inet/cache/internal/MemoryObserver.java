// Stand-in for the platform's class com.inet.cache.internal.MemoryObserver (the maker's platform is not served by any registry).
package com.inet.cache.internal;

import com.inet.cache.HardDiskStoreMap;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches the free heap and moves the values of the hard disk store maps to the disk if it runs low.
 */
public class MemoryObserver {

    /** Below this part of the maximum heap being free, the store maps are swapped. */
    private static final double MIN_FREE = 0.2;

    /** Weak references, held by identity: a map's own hashCode would read all its entries. */
    private static final List<WeakReference<HardDiskStoreMap>> MAPS = new ArrayList<>();

    private MemoryObserver() {
    }

    /**
     * Register a map that is swapped if memory runs low.
     * @param map the map
     */
    public static void register( HardDiskStoreMap map ) {
        synchronized( MAPS ) {
            MAPS.removeIf( ref -> ref.get() == null );
            MAPS.add( new WeakReference<>( map ) );
        }
    }

    /**
     * Check the free heap. If less than a fifth of the maximum heap is free, the values of all registered hard disk
     * store maps are moved to the disk.
     */
    public static void checkMemory() {
        Runtime rt = Runtime.getRuntime();
        long free = rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
        if( free >= rt.maxMemory() * MIN_FREE ) {
            return;
        }
        List<WeakReference<HardDiskStoreMap>> maps;
        synchronized( MAPS ) {
            maps = new ArrayList<>( MAPS );
        }
        for( WeakReference<HardDiskStoreMap> ref : maps ) {
            HardDiskStoreMap map = ref.get();
            if( map == null ) {
                continue;
            }
            try {
                map.swapAll();
            } catch( IOException | RuntimeException e ) {
                Logger.getLogger( MemoryObserver.class.getName() ).log( Level.WARNING, "Swapping a store map failed", e );
            }
        }
    }
}
