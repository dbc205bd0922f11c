package com.inet.cache;

import java.util.Map;

/**
 * A cache like the Map interface with the additional support of setting the expiration time.
 *
 *
 * @param <K> the type of keys maintained by this map
 * @param <V> the type of mapped values
 */
public interface Cache2<K,V> extends Map<K,V> {

    /**
     * Set in seconds how long a cache entry is available in the map. After expiration time is expired the entry is
     * removed from the map. To disable the feature set the expiration to <=0.
     *
     * @param expirationSeconds the expiration time in seconds
     * @param refreshOnAccess if true, for every access (read or write) a new expiration time will be set.
     */
    public void setExpiration( int expirationSeconds, boolean refreshOnAccess );
}
