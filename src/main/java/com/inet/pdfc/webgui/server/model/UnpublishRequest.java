/*
 * Carries only the id of the comparison that the client wants unpublished.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The comparison to unpublish.
 */
@JsonData
public class UnpublishRequest {

    private GUID guid;

    /**
     * @return the id of the comparison
     */
    public GUID getGuid() {
        return guid;
    }
}
