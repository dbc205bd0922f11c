package com.inet.pdfc.gui.textselection.search;

import java.util.List;

/**
 * Listener for the results of a text search.
 */
public interface SearchListener extends ProgressListener {

    /**
     * Show the result with the given index of the given matches.
     *
     * @param index
     *            the index of a match in {@code results}
     * @param results
     *            that has been found for a search
     * @param useCache
     *            passed on to the view when the result is shown
     */
    public void showResult( int index, List<SearchResultList> results, boolean useCache );

    /**
     * Update the results of a search when the list of results changes.
     *
     * @param results
     *            the new list of results
     */
    public void updateResults( List<SearchResultList> results );

}
