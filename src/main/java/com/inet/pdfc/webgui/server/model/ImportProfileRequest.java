package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.webgui.server.events.data.DocumentAttachment;

import javax.annotation.Nullable;

/**
 * Filled only by deserialization. Both fields stay null when the request omits them, so callers
 * must check.
 */
@JsonData
public class ImportProfileRequest {

    private GUID guid;

    private DocumentAttachment[] attachments;

    /**
     * @return the guid of the profile to overwrite or null
     */
    public @Nullable GUID getGuid() {
        return guid;
    }

    /**
     * @return the actual attachments
     */
    public @Nullable DocumentAttachment[] getAttachments() {
        return attachments;
    }

}
