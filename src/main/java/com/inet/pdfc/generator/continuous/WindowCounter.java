/*
 * Tracks, per document, how many elements of each added page still wait to be compared, so that a
 * window counted in pages can be turned into a count of elements. addElements appends a page to
 * the end of one side, and removeElements takes compared elements off the front. Pages that are
 * used up are dropped, and the index of that side's first page moves forward. getWindowSize and
 * getRequiredSize sum the first windowSize waiting pages. The methods that touch the lists and
 * counters are synchronized, so pages can be added and removed from different threads.
 */
package com.inet.pdfc.generator.continuous;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Counts the elements of the pages that wait for the continuous comparison, to turn a window of pages into a window
 * of elements.
 */
class WindowCounter implements Serializable
{
    /** the number of pages of the window, 0 or less for no window */
    private final int windowSize;

    /** the remaining element count of each waiting page, per side */
    private final List<Integer> leftPages = new ArrayList<>();

    private final List<Integer> rightPages = new ArrayList<>();

    /** the index of the first waiting page, per side */
    private int leftFirstPage, rightFirstPage;

    /**
     * Running totals of all elements ever added per side; removeElements never lowers them, unlike
     * the page lists.
     */
    private int leftTotal, rightTotal;

    /**
     * Create a counter.
     * @param windowSize the number of pages of the window, 0 or less for no window
     */
    WindowCounter( int windowSize )
    {
        this.windowSize = windowSize;
    }

    /**
     * Adds a page.
     * @param count the number of elements of the page
     * @param left true for the first document
     */
    synchronized void addElements( int count, boolean left )
    {
        ( left ? leftPages : rightPages ).add( Integer.valueOf( count ) );
        if( left )
        {
            leftTotal += count;
        }
        else
        {
            rightTotal += count;
        }
    }

    /**
     * Removes the compared elements from the front.
     * @param leftCount the number of compared elements of the first document
     * @param rightCount the number of compared elements of the second document
     */
    synchronized void removeElements( int leftCount, int rightCount )
    {
        // Each side's first-page index moves forward by the number of pages that were fully
        // consumed, so getMinBuffer stays the index of the first page that is only partly
        // compared.
        leftFirstPage += consume( leftPages, leftCount );
        rightFirstPage += consume( rightPages, rightCount );
    }

    /**
     * Consumes elements from the front pages and drops the pages that are used up.
     * @return the number of dropped pages
     */
    private static int consume( List<Integer> pages, int count )
    {
        int dropped = 0;
        // The loop runs while elements remain to take or the front page is empty, so empty pages
        // at the front are dropped even when count is 0. Example: pages [3, 5] and count 4 drop
        // the 3-page, which leaves count 1, then keep 4 of the 5-page, and the method returns 1.
        while( !pages.isEmpty() && ( count > 0 || pages.get( 0 ).intValue() == 0 ) )
        {
            int first = pages.get( 0 ).intValue();
            if( first <= count )
            {
                count -= first;
                pages.remove( 0 );
                dropped++;
            }
            else
            {
                // A partly compared page keeps only its remaining count; setting count to 0 ends
                // the loop.
                pages.set( 0, Integer.valueOf( first - count ) );
                count = 0;
            }
        }
        return dropped;
    }

    /**
     * The number of elements in the window: the elements of the first pages of the window, of the document with more.
     * @return the element count
     */
    synchronized int getWindowSize()
    {
        // Both sides are summed over the same number of front pages and the larger sum wins, so
        // the window covers the side with the denser pages.
        return Math.max( sum( leftPages ), sum( rightPages ) );
    }

    /**
     * The number of elements a document must have before its window can be compared.
     * @param left true for the first document
     * @return the element count, {@link Integer#MAX_VALUE} while fewer pages than the window are known
     */
    synchronized int getRequiredSize( boolean left )
    {
        List<Integer> pages = left ? leftPages : rightPages;
        // With a window, a side that knows fewer pages than the window cannot fill it yet, so
        // MAX_VALUE makes any element count fall short.
        if( windowSize > 0 && pages.size() < windowSize )
        {
            return Integer.MAX_VALUE;
        }
        return sum( pages );
    }

    /**
     * The elements of the first pages of the window.
     */
    private int sum( List<Integer> pages )
    {
        int size = 0;
        // With windowSize 0 or less all waiting pages count, otherwise at most windowSize front
        // pages. Example: windowSize 2 and pages [4, 6, 9] give 10.
        int count = windowSize > 0 ? Math.min( windowSize, pages.size() ) : pages.size();
        for( int i = 0; i < count; i++ )
        {
            size += pages.get( i ).intValue();
        }
        return size;
    }

    /**
     * The number of pages of the window.
     * @param left true for the first document
     * @return the pages, -1 if there is no window
     */
    int getBufferSize( boolean left )
    {
        return windowSize > 0 ? windowSize : -1;
    }

    /**
     * The index of the first page that is not compared completely.
     * @param left true for the first document
     * @return the page index
     */
    synchronized int getMinBuffer( boolean left )
    {
        return left ? leftFirstPage : rightFirstPage;
    }

    /**
     * The number of all elements added.
     * @param left true for the first document
     * @return the element count
     */
    synchronized int getTotalCount( boolean left )
    {
        return left ? leftTotal : rightTotal;
    }
}
