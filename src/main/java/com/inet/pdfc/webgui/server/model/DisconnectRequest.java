/*
 * Pairs the id of a comparison with the polling id of the web socket connection that leaves it;
 * the same polling id is the key of the sessions in ComparisonSocketHub.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The web socket of a client that leaves a comparison.
 */
@JsonData
public class DisconnectRequest {

    private GUID guid;

    private String pollingID;

    /**
     * @return the id of the comparison
     */
    public GUID getGuid() {
        return guid;
    }

    /**
     * @return the id of the web socket connection
     */
    public String getPollingID() {
        return pollingID;
    }
}
