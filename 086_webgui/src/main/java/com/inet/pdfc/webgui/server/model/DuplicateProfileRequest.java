/*
 * Read-only request data holding a GUID kept as a plain string and a configuration name; nothing
 * in the class assigns them.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;

@JsonData
public class DuplicateProfileRequest {
    private String guid;
    private String configname;

    public String getGuid() {
        return guid;
    }

    public String getConfigname() {
        return configname;
    }
}
