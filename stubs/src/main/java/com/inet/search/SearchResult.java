// Stand-in for the platform's class com.inet.search.SearchResult (the maker's platform is not served by any registry).
package com.inet.search;

import java.util.List;

/**
 * The entries found by a search.
 *
 * @param <ID> the type of the entry IDs
 */
public class SearchResult<ID> {

    private final List<SearchResultEntry<ID>> entries;

    private final boolean complete;

    /**
     * @param entries the found entries
     * @param complete false if the search stopped before all entries were checked
     */
    public SearchResult( List<SearchResultEntry<ID>> entries, boolean complete ) {
        this.entries = entries;
        this.complete = complete;
    }

    /**
     * @return the found entries
     */
    public List<SearchResultEntry<ID>> getEntries() {
        return entries;
    }
}
