package com.inet.pdfc.gui.textselection.search;

/**
 * Notifies about the progress in searching.
 */
interface ProgressListener {

    /**
     * Notify about a change in progress.
     *
     * @param indexing
     *            true while the search index is built, false while searching
     * @param current
     *            has to be above 0 and equal or above total to indicate end
     *            point
     * @param total the total number of steps
     */
    void reportProgress( boolean indexing, int current, int total );

    /**
     * Report specific information, that there has no match been found.
     */
    void reportNoMatch();
}
