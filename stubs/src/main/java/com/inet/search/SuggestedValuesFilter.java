// Stand-in for the platform's class com.inet.search.SuggestedValuesFilter (the maker's platform is not served by any registry).
package com.inet.search;

/**
 * Selects the suggestions of a search index; the callers use the default, which selects the values of all entries.
 */
public class SuggestedValuesFilter {
}
