package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.webgui.server.events.data.DocumentAttachment;

/**
 * the transmitted data to upload documents
 *
 */
@JsonData
public class UploadDocumentRequest {

    /**
     * Filled only by deserialization. Attachments and path stay null when the request omits them.
     */
    private GUID guid;

    private GUID profileId;

    private DocumentAttachment[] attachments;

    /**
     * Selects the document slot: true targets the first document and false the second.
     */
    private boolean first;

    private String path;

    /**
     * @return the id of the comparison
     */
    public GUID getGuid() {
        return guid;
    }

    /**
     * @return the id of the profile
     */
    public GUID getProfileId() {
        return profileId;
    }

    /**
     * @return the actual attachments
     */
    public DocumentAttachment[] getAttachments() {
        return attachments;
    }

    /**
     * @return true if first document , false if second document
     */
    public boolean isFirst() {
        return first;
    }

    /**
     * @return the drive path
     */
    public String getPath() {
        return path;
    }
}
