package com.inet.pdfc.generator.filter.headerfooter;

import com.inet.pdfc.model.DrawableElement;

import java.awt.Dimension;
import java.util.List;

/**
 * The interface for all header/footer detector classes as well as several getters to configure the PDF generation.
 */
public interface HeaderFooterStrategy {
    
    /**
     * Process the elements of a given page and adds it to the internal structure.
     * 
     * @param pageIndex The 0-based index.
     * @param pageSize The pageSize.
     * @param elements The list of {@link DrawableElement} elements.
     */
    void processPage( int pageIndex, Dimension pageSize, List<DrawableElement> elements );

    /**
     * Setter for the total of pages for the document.
     * 
     * @param pageCount The total amount of pages. 
     */
    void setPageCount( int pageCount );
    
    /**
     * Filters the elements to exclude the top and bottom bands.
     * 
     * @param pageIndex The current page's index.
     * @param elements The original list of elements.
     * @return The filtered list of elements.
     */
    List<DrawableElement> filterElements( int pageIndex, List<DrawableElement> elements );
    
    /**
     * Returns true if the top band is the one for the whole document.
     * 
     * @return If the top band is the one for the whole document.
     */
    boolean isTopAligned();
    
    /**
     * Returns true if the bottom band is the one for the whole document.
     * 
     * @return If the bottom band is the one for the whole document.
     */
    boolean isBottomAligned();
    
    /**
     * Applies any possible value to the top/bottom margin and finalizes the HF detector.
     */
    void runDetector2();
    
    /**
     * Returns {@code true} if all the data needed for the strategy was gathered.
     * 
     * @return If the detection can be performed.
     */
    boolean canDetect();

    /**
     * Called when a page is starting.
     * 
     * @param pageIndex The page's index.
     */
    void onPageStart( int pageIndex );
    
    /**
     * 
     * @return The value of the top margin.
     */
    int getTopMargin();
    
    /**
     * Called when a page is ending.
     * 
     * @param pageIndex The page's index.
     */
    void onPageEnd( int pageIndex );
    
    /**
     * 
     * @return The value of the bottom margin.
     */
    int getBottomMargin();
    
}
