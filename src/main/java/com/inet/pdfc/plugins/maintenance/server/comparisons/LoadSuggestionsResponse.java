/*
 * JSON reply of loadSuggestions. It carries the suggestion entries, whether value suggestions were
 * trimmed off, and how many 13-entry pages the returned entries fill. The constructor replaces the
 * tags initializer with the list passed in.
 */
package com.inet.pdfc.plugins.maintenance.server.comparisons;

import com.inet.annotations.JsonData;
import com.inet.remote.gui.shared.model.SuggestedEntry;

import java.util.ArrayList;

@JsonData
public class LoadSuggestionsResponse {

    private ArrayList<SuggestedEntry> tags = new ArrayList<>();

    private boolean hasMore;

    private int pageCount;

    public LoadSuggestionsResponse(final ArrayList<SuggestedEntry> tags, final boolean hasMore, final int pageCount) {
        this.tags = tags;
        this.hasMore = hasMore;
        this.pageCount = pageCount;
    }

}
