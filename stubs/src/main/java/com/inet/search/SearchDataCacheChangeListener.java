// Stand-in for the platform's interface com.inet.search.SearchDataCacheChangeListener (the maker's platform is not served by any registry).
package com.inet.search;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Receives the changes of the entries of a {@link AbstractSearchDataCache}.
 *
 * @param <ID> the type of the entry IDs
 */
public interface SearchDataCacheChangeListener<ID> {

    /**
     * @param id the ID
     * @param values the values of the entry by tag
     */
    void entryAdded( @Nonnull ID id, Map<String, Object> values );

    /**
     * @param id the ID
     * @param values the values of the entry by tag
     */
    void entryRemoved( @Nonnull ID id, Map<String, Object> values );

    /**
     * @param id the ID
     * @param oldValues the changed values before
     * @param newValues the changed values after
     */
    void entryChanged( @Nonnull ID id, Map<String, Object> oldValues, Map<String, Object> newValues );

    /**
     * @param id the ID of an entry that is removed with all its values
     */
    void entryRemovedCompletely( @Nonnull ID id );
}
