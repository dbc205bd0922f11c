/*
 * Carries only the id of the profile that the client wants published.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The profile to publish.
 */
@JsonData
public class PublishProfileRequest {

    private GUID guid;

    /**
     * @return the id of the profile
     */
    public GUID getGuid() {
        return guid;
    }
}
