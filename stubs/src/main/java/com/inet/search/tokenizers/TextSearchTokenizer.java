// Stand-in for the platform's class com.inet.search.tokenizers.TextSearchTokenizer (the maker's platform is not served by any registry).
package com.inet.search.tokenizers;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a text into the words that the search index holds.
 */
public class TextSearchTokenizer {

    /**
     * @param c a character
     * @return true if the character separates words: a character that is no letter or digit
     */
    protected boolean isDelimiter( char c ) {
        return !Character.isLetterOrDigit( c );
    }

    /**
     * @param text a text
     * @return the words of the text
     */
    public List<String> tokenize( String text ) {
        List<String> words = new ArrayList<>();
        int start = -1;
        for( int i = 0; i <= text.length(); i++ ) {
            boolean delimiter = i == text.length() || isDelimiter( text.charAt( i ) );
            if( delimiter && start >= 0 ) {
                words.add( text.substring( start, i ) );
                start = -1;
            } else if( !delimiter && start < 0 ) {
                start = i;
            }
        }
        return words;
    }
}
