/*
 * Asks for the text positions of one page, given by comparison id, page index and document side.
 * The side is read through firstDocument, not through an is-getter as in the other requests.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The page whose text positions the client wants.
 */
@JsonData
public class LoadPageTextSelectionRequest {

    private GUID guid;

    private int pageIndex;

    private boolean first;

    /**
     * @return the id of the comparison
     */
    public GUID getGuid() {
        return guid;
    }

    /**
     * @return the index of the page
     */
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * @return true for a page of the first document
     */
    public boolean firstDocument() {
        return first;
    }
}
