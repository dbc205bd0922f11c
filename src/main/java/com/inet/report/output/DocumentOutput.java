package com.inet.report.output;

import com.inet.report.cache3.PageStore;

/**
 * Receives the data of a document that a writer makes: the pages in order, and the group tree.
 */
public interface DocumentOutput extends PageStore {

    /**
     * Sets the group tree of the document.
     * @param data the group tree, or null for none
     */
    void setGroupTree( byte[] data );
}
