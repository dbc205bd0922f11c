/*
 * Carries only the id of the profile that the client wants deleted.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The profile to delete.
 */
@JsonData
public class DeleteProfileRequest {

    private GUID guid;

    /**
     * @return the id of the profile
     */
    public GUID getGuid() {
        return guid;
    }
}
