package com.inet.pdfc.generator.filter;

import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.DiffGroupImpl;

import inet.elements.DrawableElement;

import java.awt.Dimension;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Classes, which implement this interface can filter the elements of a page.
 */
public interface PageFilter {

    /**
     * Called before a page is started.
     *
     * @param pageAmount the number of pages that will be processed
     * @param odd true if the pages to be processed an odd page.
     */
    public void startPage(int pageAmount, boolean odd);

    /**
     * Called to add all elements of a page.
     *
     * @param pageIndex the 0 based page index
     * @param pageSize the size of the page
     * @param elements contains all elements found on the page
     * @param odd true if the page got an odd page number (or no page number)
     */
    public void addPageElements(int pageIndex, Dimension pageSize, List<DrawableElement> elements, boolean odd);

    /**
     * Filter the list of elements.
     *
     * @param pageIndex the 0-based page index
     * @param elements list of elements to be filtered
     * @param odd true if the page got an odd page number (or no page number)
     * @param ignoredDiffs optional diffs that the filter might ignore. May be <code>null</code>
     * @return the list of elements all unneeded has been removed.
     */
    public List<DrawableElement> filter(int pageIndex, List<DrawableElement> elements, boolean odd, @Nullable List<DiffGroupImpl> ignoredDiffs);

    /**
     * @return the highlight data of the filter, or null if there is none.
     */
    public HighlightData getHighlightData();

    /**
     * Get the priority of this filter.
     *
     * @return the priority
     */
    public int getPriority();

    /**
     * Called after a page is done.
     *
     * @param pageIndex the 0 based page index
     */
    public void endPage(int pageIndex);


}
