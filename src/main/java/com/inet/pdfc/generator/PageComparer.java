package com.inet.pdfc.generator;

import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.util.Pair;

import java.util.List;

/**
 * Interface for the Pdf compare.
 * 
 */
public interface PageComparer<T> {

    /**
     * @param firstPages number of pages of first
     * @param secondPages number of pages of second
     */
    void setPageCounts( int firstPages, int secondPages );

    /**
     * Adds a page for the later compare.
     * 
     * @param page a page
     * @param firstFile true if the page belongs to the first file
     */
    void addPage( T page, boolean firstFile );

    /**
     * Tells the {@link PageComparer} that all pages belonging to the given file have come through and can be collected.
     * 
     * @param firstFile true if the first file has been processed thoroughly
     */
    void markFinished( boolean firstFile );

    /**
     * Collect compare results.
     * 
     * @param lastFlush before pdf nearly done, get remaining results.
     * @return the results
     */
    List<DiffGroupImpl> collectResults( boolean lastFlush );

    /**
     * @return true if there are pending/unprocessed pages
     */
    public boolean hasPendingPages();

    /**
     * Returns position in the current sequence of the compare
     * 
     * @return position in the current sequence of the compare
     */
    public Pair<Integer> getPageIndices();
}
