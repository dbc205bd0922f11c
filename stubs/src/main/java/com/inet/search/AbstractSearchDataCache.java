// Stand-in for the platform's class com.inet.search.AbstractSearchDataCache (the maker's platform is not served by any registry).
package com.inet.search;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The searchable entries: the IDs and the values of each entry by tag.
 *
 * @param <ID> the type of the entry IDs
 */
public abstract class AbstractSearchDataCache<ID> implements Iterable<ID> {

    private final List<SearchDataCacheChangeListener<ID>> listeners = new CopyOnWriteArrayList<>();

    /**
     * @param id the ID
     * @return the values of the entry by tag or null if there is no such entry
     */
    public abstract Map<String, Object> getCacheEntry( Object id );

    /**
     * @param listener receives the changes of the entries
     */
    public void addChangeListener( SearchDataCacheChangeListener<ID> listener ) {
        listeners.add( listener );
    }

    /**
     * @return the listeners
     */
    protected List<SearchDataCacheChangeListener<ID>> getListeners() {
        return listeners;
    }
}
