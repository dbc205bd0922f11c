// Stand-in for the platform's class com.inet.search.command.TextSearchCommandBuilder (the maker's platform is not served by any registry).
package com.inet.search.command;

import com.inet.search.index.IndexSearchEngine;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Builds a search from the text that a user typed: each word must match; "tag:value" matches the entries whose value
 * of that tag starts with the value, any other word the entries with a value that contains it, ignoring the case.
 */
public class TextSearchCommandBuilder {

    private final IndexSearchEngine<?> index;

    private final String query;

    /**
     * @param index the index whose tags the text names
     * @param query the text, null for none
     */
    public TextSearchCommandBuilder( IndexSearchEngine<?> index, @Nullable String query ) {
        this.index = index;
        this.query = query;
    }

    /**
     * The tags of the stand-in have no display names, so this only makes a missing text empty and trims it.
     *
     * @param query the text, null for none
     * @return the text with the names of the tags
     */
    public static String normalizedTagDisplayName( @Nullable String query ) {
        return query == null ? "" : query.trim();
    }

    /**
     * @return a command with one AND expression of the words, to which more conditions can be added
     */
    public SearchCommand build() {
        AndSearchExpression expression = new AndSearchExpression();
        for( String word : normalizedTagDisplayName( query ).split( "\\s+" ) ) {
            int colon = word.indexOf( ':' );
            if( colon > 0 && index.getTag( word.substring( 0, colon ) ) != null ) {
                expression.add( new SearchCondition( word.substring( 0, colon ), SearchCondition.SearchTermOperator.StartsWith, word.substring( colon + 1 ), true ) );
            } else if( !word.isEmpty() ) {
                String part = word.toLowerCase( Locale.ROOT );
                expression.add( new SearchExpression() {
                    @Override
                    public boolean matches( Map<String, Object> values ) {
                        for( Object value : values.values() ) {
                            for( Object v : value instanceof Collection ? (Collection<?>)value : Collections.singleton( value ) ) {
                                if( v != null && v.toString().toLowerCase( Locale.ROOT ).contains( part ) ) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                } );
            }
        }
        return new SearchCommand( expression );
    }
}
