// Stand-in for the platform's class com.inet.search.command.SearchCommand (the maker's platform is not served by any registry).
package com.inet.search.command;

import java.util.Map;

/**
 * A search: an entry is found if all expressions match.
 */
public class SearchCommand {

    private final SearchExpression[] expressions;

    /**
     * @param expressions the expressions
     */
    public SearchCommand( SearchExpression[] expressions ) {
        this.expressions = expressions;
    }

    /**
     * @param expression the expression that must match
     */
    public SearchCommand( SearchExpression expression ) {
        this( new SearchExpression[] { expression } );
    }

    /**
     * @param values the values of an entry by tag
     * @return true if all expressions match
     */
    public boolean matches( Map<String, Object> values ) {
        for( SearchExpression expression : expressions ) {
            if( !expression.matches( values ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the expression of a command that holds one AND expression, to which conditions can be added
     * @throws IllegalStateException if the command holds other expressions
     */
    public AndSearchExpression getSearchExpression() {
        if( expressions.length != 1 || !(expressions[0] instanceof AndSearchExpression) ) {
            throw new IllegalStateException( "The command has no single AND expression" );
        }
        return (AndSearchExpression)expressions[0];
    }
}
