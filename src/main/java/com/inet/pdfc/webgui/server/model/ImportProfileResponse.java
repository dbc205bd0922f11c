package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.webgui.server.events.data.CompareProfile;

import java.util.ArrayList;

/**
 * consists of information about the comparison profile to switch to after import
 *
 */
@JsonData
public class ImportProfileResponse {

    private String guid;

    /**
     * This field has no getter and reaches the client only when the response is serialized.
     */
    private ArrayList<CompareProfile> compareProfiles;

    /**
     * @param guid the guid of the profile
     * @param compareProfiles the information about all profiles
     */
    public ImportProfileResponse( String guid, ArrayList<CompareProfile> compareProfiles ) {
        // Both values are stored as given, and the list is not copied.
        this.guid = guid;
        this.compareProfiles = compareProfiles;
    }

    /**
     * @return the profile to switch to after import
     */
    public String getGuid() {
        return guid;
    }
}
