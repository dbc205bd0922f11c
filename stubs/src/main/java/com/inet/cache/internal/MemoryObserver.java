// Stand-in for the platform's class com.inet.cache.internal.MemoryObserver (the maker's platform is not served by any registry).
package com.inet.cache.internal;

import com.inet.cache.HardDiskStoreMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches the free heap and moves the values of the hard disk store maps to the disk if it runs low.
 */
public class MemoryObserver {

    /** Below this part of the maximum heap being free, the store maps are swapped. */
    private static final double MIN_FREE = 0.2;

    private static final Set<HardDiskStoreMap> MAPS = Collections.newSetFromMap( new WeakHashMap<>() );

    private MemoryObserver() {
    }

    /**
     * Register a map that is swapped if memory runs low.
     * @param map the map
     */
    public static void register( HardDiskStoreMap map ) {
        synchronized( MAPS ) {
            MAPS.add( map );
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
        List<HardDiskStoreMap> maps;
        synchronized( MAPS ) {
            maps = new ArrayList<>( MAPS );
        }
        for( HardDiskStoreMap map : maps ) {
            try {
                map.swapAll();
            } catch( IOException | RuntimeException e ) {
                Logger.getLogger( MemoryObserver.class.getName() ).log( Level.WARNING, "Swapping a store map failed", e );
            }
        }
    }
}
