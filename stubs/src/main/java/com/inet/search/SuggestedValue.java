// Stand-in for the platform's class com.inet.search.SuggestedValue (the maker's platform is not served by any registry).
package com.inet.search;

/**
 * A value that is suggested to complete a search phrase.
 */
public class SuggestedValue {

    /**
     * What a suggestion completes.
     */
    public enum SuggestedValueType {
        /** the name of a tag */
        FIELD,
        /** a value of a tag */
        VALUE
    }

    private final SuggestedValueType type;

    private final String tag;

    private final String value;

    /**
     * @param type what the suggestion completes
     * @param tag the key of the tag
     * @param value the suggested value
     */
    public SuggestedValue( SuggestedValueType type, String tag, String value ) {
        this.type = type;
        this.tag = tag;
        this.value = value;
    }

    /**
     * @return what the suggestion completes
     */
    public SuggestedValueType getType() {
        return type;
    }

    /**
     * @return the suggested value
     */
    public String getValue() {
        return value;
    }
}
