package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * request for removing comparisons attached to the given profile
 *
 */
@JsonData
public class CleanUpProfileRequest {

    private GUID profileID;

    private String comparisonID;

    /**
     * Only JSON deserialization creates instances. There are no setters, so the fields never
     * change after deserialization.
     */
    private CleanUpProfileRequest() {

    }

    /**
     * @return the id of the profile that comparisons must be deleted for
     */
    public GUID getProfileID() {
        return profileID;
    }

    /**
     * @return the current comparison id
     */
    public String getComparisonID() {
        return comparisonID;
    }

}
