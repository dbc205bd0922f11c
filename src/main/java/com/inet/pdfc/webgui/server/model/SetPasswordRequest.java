/*
 * Carries a password for one document of a comparison, which is identified by the comparison id
 * and the side flag; the password is a plain String read through getPassword.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The password for a document of a comparison.
 */
@JsonData
public class SetPasswordRequest {

    private GUID guid;

    private boolean first;

    private String password;

    /**
     * @return the id of the comparison
     */
    public GUID getGuid() {
        return guid;
    }

    /**
     * @return true for the first document
     */
    public boolean isFirst() {
        return first;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }
}
