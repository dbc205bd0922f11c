// Stand-in for the platform's class com.inet.search.command.SearchCondition (the maker's platform is not served by any registry).
package com.inet.search.command;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Compares the value of a tag. Values are compared by their string form; a collection value matches if one of its
 * elements matches.
 */
public class SearchCondition extends SearchExpression {

    /**
     * The operators.
     */
    public enum SearchTermOperator {
        /** the value equals the term */
        Equals,
        /** the value equals one of the elements of the term */
        IN,
        /** the value is a number greater than the term */
        GT,
        /** the value starts with the term */
        StartsWith,
        /** the value is a number less than the term */
        LT,
        /** the value is a number from the term to the second term, both included */
        BETWEEN
    }

    private final String tag;

    private final SearchTermOperator operator;

    private final Object term;

    private final boolean ignoreCase;

    private final Object term2;

    /**
     * @param tag the tag
     * @param operator the operator
     * @param term the term, a collection for {@link SearchTermOperator#IN}
     */
    public SearchCondition( String tag, SearchTermOperator operator, Object term ) {
        this( tag, operator, term, false );
    }

    /**
     * @param tag the key of the value
     * @param operator the comparison
     * @param term the term to compare with, null matches an entry without value
     * @param ignoreCase if text is compared ignoring the case
     */
    public SearchCondition( String tag, SearchTermOperator operator, Object term, boolean ignoreCase ) {
        this.tag = tag;
        this.operator = operator;
        this.term = term;
        this.ignoreCase = ignoreCase;
        this.term2 = null;
    }

    /**
     * @param tag the tag
     * @param operator {@link SearchTermOperator#BETWEEN}
     * @param from the lowest number
     * @param to the highest number
     */
    public SearchCondition( String tag, SearchTermOperator operator, String from, String to ) {
        this.tag = tag;
        this.operator = operator;
        this.term = from;
        this.ignoreCase = false;
        this.term2 = to;
    }

    @Override
    public boolean matches( Map<String, Object> values ) {
        Object value = values.get( tag );
        if( term == null ) {
            return value == null || value.toString().isEmpty();
        }
        if( operator == SearchTermOperator.GT || operator == SearchTermOperator.LT || operator == SearchTermOperator.BETWEEN ) {
            try {
                if( value == null ) {
                    return false;
                }
                double number = Double.parseDouble( value.toString() );
                double first = Double.parseDouble( term.toString() );
                return operator == SearchTermOperator.GT ? number > first : operator == SearchTermOperator.LT ? number < first
                                : number >= first && number <= Double.parseDouble( term2.toString() );
            } catch( NumberFormatException ex ) {
                return false;
            }
        }
        Collection<?> terms = operator == SearchTermOperator.IN && term instanceof Collection ? (Collection<?>)term : Collections.singleton( term );
        Collection<?> actual = value instanceof Collection ? (Collection<?>)value : Collections.singleton( value );
        for( Object a : actual ) {
            for( Object t : terms ) {
                String actualText = a == null ? null : ignoreCase ? a.toString().toLowerCase( Locale.ROOT ) : a.toString();
                String termText = t == null ? null : ignoreCase ? t.toString().toLowerCase( Locale.ROOT ) : t.toString();
                if( actualText != null && termText != null
                                && (operator == SearchTermOperator.StartsWith ? actualText.startsWith( termText ) : actualText.equals( termText )) ) {
                    return true;
                }
            }
        }
        return false;
    }
}
