// Stand-in for the platform's class com.inet.cache.CacheManager (the maker's platform is not served by any registry).
package com.inet.cache;

import com.inet.cache.internal.MemoryObserver;

/**
 * Entry point to the memory handling of the store maps.
 */
public class CacheManager {

    private CacheManager() {
    }

    /**
     * Check whether enough memory is free; if not, the values of the store maps are moved to the disk.
     */
    public static void checkMemory() {
        MemoryObserver.checkMemory();
    }
}
