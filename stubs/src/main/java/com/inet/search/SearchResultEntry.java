// Stand-in for the platform's class com.inet.search.SearchResultEntry (the maker's platform is not served by any registry).
package com.inet.search;

/**
 * A found entry.
 *
 * @param <ID> the type of the entry IDs
 */
public class SearchResultEntry<ID> {

    private final ID id;

    /**
     * @param id the ID of the entry
     */
    public SearchResultEntry( ID id ) {
        this.id = id;
    }

    /**
     * @return the ID of the entry
     */
    public ID getId() {
        return id;
    }
}
