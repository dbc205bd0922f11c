/*
 * Holds one comparison entry as @JsonData: its GUID, state, published flag, metadata, both
 * document names, preview ID, configuration, size and difference count. The constructor sets every
 * field and the class has no setters.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.generator.message.State;

import java.util.Properties;

/**
 * The model for a comparison entry
 */
@JsonData
public class Comparison {
	private GUID guid;

	private boolean published;

	private Properties metaData;

	private String firstDocumentName;

	private String secondDocumentName;

	private String previewID;

	private long size;

	private long differences;

	private String configuration;

	private State state;

	public Comparison( GUID guid, State state, boolean published, Properties metaData, String firstDocumentName,
					   String secondDocumentName, String previewID, String configuration, long size, long differences ) {
		this.guid = guid;
		this.state = state;
		this.published = published;
		// The Properties object is kept by reference, so any later change the caller makes to it
		// shows through here.
		this.metaData = metaData;
		this.firstDocumentName = firstDocumentName;
		this.secondDocumentName = secondDocumentName;
		this.previewID = previewID;
		this.configuration = configuration;
		this.size = size;
		this.differences = differences;
	}
}
