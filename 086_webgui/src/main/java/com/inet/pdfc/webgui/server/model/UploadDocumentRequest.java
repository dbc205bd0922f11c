package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.webgui.server.events.data.DocumentAttachment;

/**
 * Container for data send to the server when uploading documents for comparison
 */
@JsonData
public class UploadDocumentRequest {
	private GUID guid;

	/**
	 * Never assigned here, so getAttachments returns null unless the array is filled from outside.
	 */
	private DocumentAttachment[] attachments;

	private boolean first;

	public GUID getGuid() {
		return guid;
	}

	public DocumentAttachment[] getAttachments() {
		return attachments;
	}

	public boolean isFirst() {
		return first;
	}
}
