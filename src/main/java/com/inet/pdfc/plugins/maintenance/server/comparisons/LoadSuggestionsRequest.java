/*
 * JSON request for loadSuggestions. It carries the typed phrase, the number of 13-entry pages
 * wanted and a client id that the handler does not read.
 */
package com.inet.pdfc.plugins.maintenance.server.comparisons;

import com.inet.annotations.JsonData;

@JsonData
public class LoadSuggestionsRequest {

    private String phrase;

    private int pageCount;

    private String clientID;

    public String getPhrase() {
        return phrase;
    }

    public int getPageCount() {
        return pageCount;
    }

    public String getClientID() {
        return clientID;
    }

}
