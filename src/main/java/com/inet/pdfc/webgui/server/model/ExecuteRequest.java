/*
 * Names a comparison to start or stop and the profile to run it with; the profile id is a plain
 * string, not a GUID, and may be null.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * A comparison to start or stop, with the profile to use.
 */
@JsonData
public class ExecuteRequest {

    private GUID guid;

    private String configuration;

    /**
     * @return the id of the comparison
     */
    public GUID getGuid() {
        return guid;
    }

    /**
     * @return the id of the profile to compare with, may be null
     */
    public String getConfiguration() {
        return configuration;
    }
}
