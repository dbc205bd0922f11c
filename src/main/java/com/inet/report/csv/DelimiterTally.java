package com.inet.report.csv;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the candidates for the delimiter in a line of a CSV file, outside of quoted values.
 */
class DelimiterTally {

    private final Map<Character, Integer> counts = new HashMap<>();

    /**
     * @param line the line, may be null
     */
    DelimiterTally( String line ) {
        boolean quoted = false;
        for( int i = 0; line != null && i < line.length(); i++ ) {
            char c = line.charAt( i );
            if( c == '"' ) {
                quoted = !quoted;
            } else if( !quoted ) {
                counts.merge( c, 1, Integer::sum );
            }
        }
    }

    /**
     * @param delimiter a character
     * @return how often it stands in the line, 0 after it was discarded
     */
    int count( char delimiter ) {
        return counts.getOrDefault( delimiter, 0 );
    }

    /**
     * Drops a character from the candidates.
     *
     * @param delimiter the character
     */
    void discard( char delimiter ) {
        counts.remove( delimiter );
    }
}
