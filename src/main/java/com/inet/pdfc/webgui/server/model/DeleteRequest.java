/*
 * Carries only the id of the comparison that the client wants deleted.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The comparison to delete.
 */
@JsonData
public class DeleteRequest {

    private GUID guid;

    /**
     * @return the id of the comparison
     */
    public GUID getGuid() {
        return guid;
    }
}
