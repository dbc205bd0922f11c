package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;

/**
 * Names the profile to copy or rename. Instances are filled only by deserialization, because there
 * are no setters.
 */
@JsonData
public class DuplicateProfileRequest {

    private String guid;

    private String configname;

    private String description;

    /**
     * Starts as false unless the deserialized request sets it.
     */
    private boolean rename = false;

    /**
     * @return profile guid
     */
    public String getGuid() {
        return guid;
    }

    /**
     * @return new profile name
     */
    public String getConfigname() {
        return configname;
    }

    /**
     * @return profile description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return if this is a re-naming of profile
     */
    public boolean isRename() {
        return rename;
    }

}
