/*
 * Names a comparison and, optionally, a profile whose visibility settings the client wants;
 * profileId is null when the client sends none.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The comparison or the profile whose visibility settings the client wants.
 */
@JsonData
public class LoadVisibilitySettingsRequest {

    private GUID guid;

    private GUID profileId;

    /**
     * @return the id of the comparison
     */
    public GUID getGuid() {
        return guid;
    }

    /**
     * @return the id of the profile, may be null
     */
    public GUID getProfileId() {
        return profileId;
    }
}
