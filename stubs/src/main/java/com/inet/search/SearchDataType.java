// Stand-in for the platform's enum com.inet.search.SearchDataType (the maker's platform is not served by any registry).
package com.inet.search;

/**
 * The value type of a search tag.
 */
public enum SearchDataType {
    /** text */
    String,
    /** an ID */
    ID,
    /** a whole number */
    Integer,
    /** a long number */
    Long,
    /** a date */
    Date
}
