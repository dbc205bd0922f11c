package com.inet.pdfc.generator;

import com.inet.pdfc.generator.message.ProgressData;

/**
 * Keeps track of the pages that have been read.
 *
 */
public class ProgressTracker {
    private int total;
    private int firstRead;
    private int secondRead;
    private int firstTotal;
    private int secondTotal;
    private int firstPages;
    private int secondPages;
    private DataGeneratorListener listener;

    /**
     * @param firstPages number of pages of first
     * @param secondPages number of pages of second
     * @param listener to send data to
     */
    public ProgressTracker( int firstPages, int secondPages, DataGeneratorListener listener ) {
        this.firstPages = firstPages;
        this.secondPages = secondPages;
        this.listener = listener;
        // Each page counts twice, once when read and once when processed. Example: 3 and 5 pages
        // give a total of 16.
        total = 2 * ( firstPages + secondPages );
    }

    /**
     * Registers a newly read page.
     * 
     * @param first true if the page is from the first file
     */
    public void markFileRead( boolean first ) {
        if( first ) {
            firstRead++;
        } else {
            secondRead++;
        }
        notifyProgress();
    }

    /**
     * Sets the number of pages that have been processed.
     * 
     * @param firstCount number of pages in the first file; a negative number stands for all pages of the first file
     * @param secondCount number of pages in the second file; a negative number stands for all pages of the second file
     */
    public void setProgressCounts( int firstCount, int secondCount ) {
        // These counts replace the earlier values rather than add to them. A negative value means
        // the whole file is processed.
        firstTotal = firstCount >= 0 ? firstCount : firstPages;
        secondTotal = secondCount >= 0 ? secondCount : secondPages;
        notifyProgress();
    }

    /**
     * @return the total progress value, twice the number of pages of both files
     */
    public int getTotal() {
        return total;
    }

    /**
     * @return the number of processed pages
     */
    public int getProgress() {
        // Read pages plus processed pages. It equals getTotal() once every page is read and both
        // processed counts are full.
        return firstRead + secondRead + firstTotal + secondTotal;
    }

    private void notifyProgress() {
        listener.addData( new ProgressData( ProgressData.State.STATE_READ_FILES, getProgress(), getTotal() ) );
    }
}
