/*
 * Names a comparison by id and the side, first or second, whose document the client wants cleared;
 * both values are read only through getters.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The document of a comparison to remove.
 */
@JsonData
public class ClearDocumentRequest {

    private GUID guid;

    private boolean first;

    /**
     * @return the id of the comparison
     */
    public GUID getGuid() {
        return guid;
    }

    /**
     * @return true for the first document
     */
    public boolean isFirst() {
        return first;
    }
}
