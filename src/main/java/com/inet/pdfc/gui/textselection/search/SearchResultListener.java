package com.inet.pdfc.gui.textselection.search;

import java.util.List;

/**
 * Listener interface to get the result of a search process.
 */
public interface SearchResultListener extends SearchProgressListener
{

    /**
     * Show the search result
     * 
     * @param resultIndex the index of the current result
     * @param results a list with all results
     * @param forward if the result was found searching forward or backward
     */
    public void showResult( int resultIndex, List<SearchResultList> results, boolean forward );

    /**
     * Called when the list of search results changed.
     * 
     * @param results the results
     */
    public void updateResults( List<SearchResultList> results );
}
