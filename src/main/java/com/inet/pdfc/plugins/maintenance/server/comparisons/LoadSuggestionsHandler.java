/*
 * Returns search suggestions for a typed phrase from the persistence search index, in pages of 13
 * entries. Entries whose key starts with "value:" are sorted after all others. Trailing value
 * entries are then dropped until the list fits the requested page count, and hasMore reports
 * whether any were dropped. Entries without that prefix are never dropped, so the list can still
 * be longer than the pages asked for.
 */
package com.inet.pdfc.plugins.maintenance.server.comparisons;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.shared.model.SuggestedEntry;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.index.IndexSearchEngine;

import java.util.ArrayList;
import java.util.List;

public class LoadSuggestionsHandler extends MaintenanceHandler<LoadSuggestionsRequest, LoadSuggestionsResponse>{

    @Override
    public String getMethodName() {
        return "maintenance_comparisons_loadsuggestions";
    }

    public LoadSuggestionsResponse loadSuggestions(final LoadSuggestionsRequest request) throws ClientMessageException {
        IndexSearchEngine index = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class).getSearchIndex();

        // The filter is used as newly constructed, with no settings applied.
        SuggestedValuesFilter filter = new SuggestedValuesFilter();
        List<SuggestedValue> suggestions = index.getSuggestedValues(request.getPhrase(), filter);
        ArrayList<SuggestedEntry> suggestedValues = new ArrayList<>();
        for (SuggestedValue suggestedValue : suggestions) {
            SuggestedEntry entry = new SuggestedEntry(suggestedValue);
            suggestedValues.add(entry);
        }

        boolean hasMore = false;
        // Value suggestions are moved to the end, keeping index order otherwise (stable sort), so
        // trimming works from the end of the list.
        suggestedValues.sort((left, right) -> Boolean.compare(left.getKey().startsWith("value:"), right.getKey().startsWith("value:")));
        // drop trailing value suggestions beyond the requested pages of 13 entries
        while (suggestedValues.size() > 13 * request.getPageCount()) {
            int lastEntryIndex = suggestedValues.size() - 1;
            if (!suggestedValues.get(lastEntryIndex).getKey().startsWith("value:")) {
                // The sort puts all value entries last, so reaching an entry without the prefix
                // means no value entries are left to drop.
                break;
            }
            suggestedValues.remove(lastEntryIndex);
            hasMore = true;
        }
        // For example, a page count of 1 with 10 other entries and 8 value entries gives 18. Five
        // value entries are dropped, leaving 13, so hasMore is true and the page count is ceil(13
        // / 13) = 1. With 15 other entries and no value entries, nothing is dropped and the page
        // count is 2.
        int pageCount = (int)Math.ceil(suggestedValues.size() / 13.0);
        return new LoadSuggestionsResponse(suggestedValues, hasMore, pageCount);
    }

    @Override
    public Object invoke(final Object object) throws ClientMessageException {
       return loadSuggestions((LoadSuggestionsRequest) object);
    }

}
