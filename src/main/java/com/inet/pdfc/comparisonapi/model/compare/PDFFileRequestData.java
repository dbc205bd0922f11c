/*
 * Adds to a file of a comparison request its password, which is sent Base64-encoded and decoded
 * only when asked for.
 */
package com.inet.pdfc.comparisonapi.model.compare;

import com.inet.annotations.JsonData;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A document to compare, with the password to open it
 */
@JsonData
public class PDFFileRequestData extends FileRequestData
{
    /** Base64 of the password of the document */
    private String password;

    /**
     * @return the password of the document, empty if none is given
     */
    public String getPasswordDecoded()
    {
        // The decoded bytes are read as UTF-8 text; an absent password becomes the empty string.
        return password == null ? "" : new String( Base64.getDecoder().decode( password ), StandardCharsets.UTF_8 );
    }
}
