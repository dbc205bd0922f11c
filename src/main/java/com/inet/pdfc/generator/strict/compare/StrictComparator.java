package com.inet.pdfc.generator.strict.compare;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.Page;

import java.util.List;

/**
 * Compares one aspect of two pages that are compared page by page.
 */
@InternalApi
public interface StrictComparator
{
    /**
     * Compares the pages.
     * @param page1 the page of the first document
     * @param page2 the page of the second document
     * @param pageIndex1 the index of the page of the first document
     * @param pageIndex2 the index of the page of the second document
     * @return the differences, null or empty if there are none
     */
    public List<CompareDiffGroup> compare( Page page1, Page page2, int pageIndex1, int pageIndex2 );
}
