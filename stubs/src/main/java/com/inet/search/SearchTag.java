// Stand-in for the platform's class com.inet.search.SearchTag (the maker's platform is not served by any registry).
package com.inet.search;

import java.util.Locale;

/**
 * A tag of the searchable entries, the key of one of their values.
 */
public class SearchTag {

    private final String tag;

    private final SearchDataType type;

    private final boolean multipleValues;

    private final int order;

    private final String displayKey;

    private final boolean visible;

    /**
     * @param tag the key of the value
     * @param type the value type
     * @param multipleValues if the value is a collection
     * @param order the position of the tag in lists
     * @param displayKey the key of the display name
     * @param visible if the tag is offered to the user
     */
    public SearchTag( String tag, SearchDataType type, boolean multipleValues, int order, String displayKey, boolean visible ) {
        this.tag = tag;
        this.type = type;
        this.multipleValues = multipleValues;
        this.order = order;
        this.displayKey = displayKey;
        this.visible = visible;
    }

    /**
     * @return the key of the value
     */
    public String getTag() {
        return tag;
    }

    /**
     * @param normalizePhrase a search phrase in lower case
     * @param val the value of an entry
     * @return true if the value contains the phrase
     */
    public boolean isPhraseContainsIn( String normalizePhrase, Object val ) {
        return val != null && String.valueOf( val ).toLowerCase( Locale.ROOT ).contains( normalizePhrase );
    }
}
