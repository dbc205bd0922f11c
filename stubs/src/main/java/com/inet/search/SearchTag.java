// Stand-in for the platform's class com.inet.search.SearchTag (the maker's platform is not served by any registry).
package com.inet.search;

import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.Locale;
import java.util.function.Supplier;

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

    private final TextSearchTokenizer tokenizer;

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
        this.tokenizer = null;
    }

    /**
     * A text tag whose values are split into words.
     *
     * @param tag the key of the value
     * @param tokenizer splits the values into the words of the index
     * @param order the position of the tag in lists
     * @param displayName gives the display name
     */
    public SearchTag( String tag, TextSearchTokenizer tokenizer, int order, Supplier<String> displayName ) {
        this.tag = tag;
        this.type = SearchDataType.String;
        this.multipleValues = true;
        this.order = order;
        this.displayKey = null;
        this.visible = true;
        this.tokenizer = tokenizer;
    }

    /**
     * @param value a value of an entry
     * @return the value as the index holds it: the words of a text tag, else the value
     */
    public Object toIndexValue( Object value ) {
        return tokenizer != null && value != null ? tokenizer.tokenize( value.toString() ) : value;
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
