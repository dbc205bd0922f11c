package com.inet.pdfc.gui;

import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.results.ResultPage;

/**
 * This interface provides compare result data.
 */
public interface ResultProvider {

    /**
     * @param first if true return the count of pages from first doc, if false from right doc
     * @return the page count
     */
    int getPageCount( boolean first );

    /**
     * @param pageNo the page number
     * @param left if true return compare results to original, else additional
     * @return the result for this page
     */
    ResultPage getResultPage( int pageNo, boolean left );

    /**
     * @return <code>true</code>, if this provider is ready to deliver
     */
    boolean isReady();

    /**
     * @return the persistence layer
     */
    ComparePersistence getPersistence();
}
