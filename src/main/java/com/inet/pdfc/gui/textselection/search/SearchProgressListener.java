package com.inet.pdfc.gui.textselection.search;

/**
 * Listener that receives search results.
 * 
 */
interface SearchProgressListener {

    /**
     * Invoked if no results found in the pdf.
     */
    void showNoResults();

    /**
     * Invoked to show the current search or indexing progress to the user.
     * 
     * @param indexing true indexing, false normal search.
     * @param step the current step.
     * @param maxSteps amount of steps.
     */
    void showProgress( boolean indexing, int step, int maxSteps );

}
