// Stand-in for the platform's class com.inet.search.SuggestedValue (the maker's platform is not served by any registry).
package com.inet.search;

/**
 * A value that is suggested to complete a search phrase.
 */
public class SuggestedValue {
}
