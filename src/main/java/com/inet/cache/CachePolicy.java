package com.inet.cache;

/**
 * Enum to control the cache policy for the memory usage.<br>
 * In general constant and frequently changed data are best stored into a memory cache. Seldom used or rarely changed
 * data are stored into a file store and removed from main memory.<br>
 */
public enum CachePolicy {
    /**
     * The data that are added to the cache will be stored frequently in main memory.
     */
    FrequentlyChanged,
    /**
     * The data that are added to the cache will be stored less in main memory.
     */
    Normal,
    /**
     * The data that are added to the cache will be rarely used and stored less in main memory.
     */
    RarelyUsed
}
