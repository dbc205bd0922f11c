package com.inet.pdfc.generator.filter.headerfooter;

import com.inet.pdfc.model.DrawableElement;

import java.awt.Dimension;
import java.util.List;

/**
 * Detects the header and footer bands of a single document.
 */
public interface ISingleDocumentHFDetector
{
    /**
     * Collects the data of a page for the detection.
     *
     * @param pageIndex the page index
     * @param pageSize the size of the page
     * @param pageElements the elements of the page
     */
    public void analyze( int pageIndex, Dimension pageSize, List<DrawableElement> pageElements );

    /**
     * Sets the number of pages of the document.
     *
     * @param pageCount the number of pages
     */
    public void setPageCount( int pageCount );

    /**
     * Removes the elements of the header and footer bands.
     *
     * @param pageIndex the page index
     * @param pageElements the elements of the page
     * @return the remaining elements
     */
    public List<DrawableElement> sortOrFilterPage( int pageIndex, List<DrawableElement> pageElements );

    /**
     * Detects the bands from the collected pages.
     */
    public void runDetector();

    /**
     * @return true if enough pages were analyzed to apply the detection
     */
    public boolean hasEnoughPages();

    /**
     * @param pageNr the page index
     * @return the y coordinate where the header ends
     */
    public int getHeaderEnd( int pageNr );

    /**
     * @param pageNr the page index
     * @return the y coordinate where the footer starts, -1 if there is none
     */
    public int getFooterStart( int pageNr );
}
