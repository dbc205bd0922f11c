package com.inet.pdfc.results;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The result of a single page pair.
 */
@Deprecated
public class PageResult implements IPageResult
{

    private List<IDifference> differences;

    /**
     * A single number shared by both documents' pages.
     */
    private final int pageNumber;

    /**
     * Null until setPageOffsets is called. The given array is kept, not copied.
     */
    private Point[] pageOffsets;

    private Dimension firstPageDimension;

    private Dimension secondPageDimension;

    /**
     * Constructor
     * 
     * @param pageNumber an int value, representing the page number of the both input documents, this is a result of.
     * @param firstDimension is the dimension of the first input document's page
     * @param secondDimension is the dimension of the second input document's page
     */
    public PageResult( int pageNumber, Dimension firstDimension, Dimension secondDimension )
    {
        differences = new ArrayList<IDifference>();
        this.pageNumber = pageNumber;
        this.firstPageDimension = firstDimension;
        this.secondPageDimension = secondDimension;
    }

    /**
     * getter for differences
     * 
     * @return a List<IDifference> containing the differences between the pages
     */
    @Override
    public List<IDifference> getDifferences()
    {
        // Returns the live list, so changes made by callers show here.
        return differences;
    }

    /**
     * getter pageNumber
     * 
     * @return an int value, representing the page number of the both input documents, this is a result of.
     */
    @Override
    public int getPageNumber()
    {
        return pageNumber;
    }

    /**
     * add a new difference to the list
     * 
     * @param difference the IDifference to add
     */
    @Override
    public void addDifference( IDifference difference )
    {
        differences.add( difference );
    }

    /**
     * Contains two offsets, one for each page. For each offset holds, that page starts x pdf points left and y pdf
     * points lower than the origin of the Result window. in other words: PageOffset is the position of the top left
     * corner of the specified page
     * 
     * @return an array of Points
     */
    @Override
    public Point[] getPageOffsets()
    {
        return pageOffsets;
    }

    /**
     * set the pageOffsets.
     * 
     * @param pageOffsets the new offsets
     */
    @Override
    public void setPageOffsets( Point[] pageOffsets )
    {
        this.pageOffsets = pageOffsets;
    }

    /**
     * A raw Comparator. compare casts both arguments to IDifference and throws ClassCastException
     * for anything else. Orders by top-left corner: top to bottom, then left to right.
     */
    public static class DifferenceComparator implements Comparator
    {

        /**
         * @param a a {@link IDifference} instance to compare
         * @param b the {@link IDifference} to compare with
         * @return a int which describes the smaller IDifference. If both are equal, 0 is returned. -1 means a is
         *         smaller than b, 1 means b is smaller than a.
         */
        public int compareDifferences( IDifference a, IDifference b )
        {
            // compare top left corner of difference-boxes
            final Rectangle aRect = a.getDifferenceRect();
            final Rectangle bRect = b.getDifferenceRect();
            // A missing rectangle counts as Integer.MIN_VALUE, so it sorts before every real one.
            // E.g. y 10 with x 50 comes before y 20 with x 0. At equal y, the smaller x comes
            // first.
            final int aY = aRect != null ? aRect.y : Integer.MIN_VALUE;
            final int bY = bRect != null ? bRect.y : Integer.MIN_VALUE;
            if( aY == bY )
            {
                final int aX = aRect != null ? aRect.x : Integer.MIN_VALUE;
                final int bX = bRect != null ? bRect.x : Integer.MIN_VALUE;
                return aX < bX ? -1 : ( aX == bX ? 0 : 1 );
            }
            return aY < bY ? -1 : ( aY == bY ? 0 : 1 );
        }

        /**
         * implements @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare( Object o1, Object o2 )
        {
            return compareDifferences( (IDifference)o1, (IDifference)o2 );
        }
    }

    /**
     * getter method for the first page's dimension
     * 
     * @return Dimension containing the width and height of the first document's page object
     */
    @Override
    public Dimension getFirstPageDimension()
    {
        return firstPageDimension;
    }

    /**
     * getter method for the second page's dimension
     * 
     * @return Dimension containing the width and height of the second document's page object
     */
    @Override
    public Dimension getSecondPageDimension()
    {
        return secondPageDimension;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDifferencesCount()
    {
        int count = 0;
        // Only differences whose target is printed are counted, so this can be smaller than
        // getDifferences().size().
        for( IDifference difference : differences )
        {
            if( difference.getDocumentTarget().isPrint() )
            {
                ++count;
            }
        }
        return count;
    }

}
