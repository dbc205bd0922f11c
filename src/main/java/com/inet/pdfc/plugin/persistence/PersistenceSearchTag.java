/*
 * A SearchTag subclass that adds no fields. Its constructor hands every argument unchanged to
 * SearchTag, and because the class is package-private, only this package can create its tags.
 */
package com.inet.pdfc.plugin.persistence;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * A search tag of the comparison and profile indexes, whose phrase matching the tags of collection values override.
 */
class PersistenceSearchTag extends SearchTag {

    /**
     * @param tag the key of the value
     * @param type the value type
     * @param multipleValues if the value is a collection
     * @param order the position of the tag in lists
     * @param displayKey the key of the display name
     * @param visible if the tag is offered to the user
     */
    PersistenceSearchTag( String tag, SearchDataType type, boolean multipleValues, int order, String displayKey, boolean visible ) {
        super( tag, type, multipleValues, order, displayKey, visible );
    }
}
