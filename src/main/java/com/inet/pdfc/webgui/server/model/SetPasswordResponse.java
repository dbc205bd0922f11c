/*
 * Reports whether a password opened a document, together with that document's data, so the outcome
 * and the current document state travel in one message.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.webgui.server.events.data.DocumentData;

/**
 * The outcome of a password and the document data after it.
 */
@JsonData
public class SetPasswordResponse {

    private boolean success;

    private DocumentData document;

    /**
     * @param success true if the password opens the document
     * @param document the document data
     */
    public SetPasswordResponse( boolean success, DocumentData document ) {
        this.success = success;
        this.document = document;
    }
}
