package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The data required for publishing a comparison
 */
@JsonData
public class PublishRequest {
	/**
	 * Never assigned in this class, so it is null unless filled from outside.
	 */
	private GUID guid;

	public GUID getGuid() {
		return guid;
	}
}
