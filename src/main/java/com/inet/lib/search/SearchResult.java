package com.inet.lib.search;

/**
 * A result of a search which can be displayed and shown to the user
 */
public interface SearchResult {

    /**
     * Return the name of this result
     *
     * @return the display name
     */
    String getDisplayName();

    /**
     * Show this result to the user
     */
    void show();

}
