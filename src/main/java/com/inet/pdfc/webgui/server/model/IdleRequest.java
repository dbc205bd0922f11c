/*
 * Read-only request data with a polling ID, a GUID and an idle flag; no constructor or setter in
 * the class assigns them.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class IdleRequest {
    private String pollingID;
    private GUID guid;
    private boolean idle;

    public String getPollingID() {
        return pollingID;
    }

    public GUID getGuid() {
        return guid;
    }

    public boolean isIdle() {
        return idle;
    }
}
