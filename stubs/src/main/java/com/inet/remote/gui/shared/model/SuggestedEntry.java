// Stand-in for the platform's class com.inet.remote.gui.shared.model.SuggestedEntry (the maker's platform is not served by any registry).
package com.inet.remote.gui.shared.model;

import com.inet.search.SuggestedValue;

/**
 * A suggestion for a search phrase as the web page receives it.
 */
public class SuggestedEntry {

    private final String key;

    private final String value;

    /**
     * @param suggestion the suggestion of the search
     */
    public SuggestedEntry( SuggestedValue suggestion ) {
        this.key = suggestion.getType().name().toLowerCase() + ':' + suggestion.getValue();
        this.value = suggestion.getValue();
    }

    /**
     * @return what the suggestion completes and its value, for example "value:report"
     */
    public String getKey() {
        return key;
    }
}
