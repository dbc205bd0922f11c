// Stand-in for the platform's class com.inet.search.command.AndSearchExpression (the maker's platform is not served by any registry).
package com.inet.search.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Matches if all of its expressions match.
 */
public class AndSearchExpression extends SearchExpression {

    private final List<SearchExpression> expressions = new ArrayList<>();

    /**
     * @param expression an expression that must match
     */
    public void add( SearchExpression expression ) {
        expressions.add( expression );
    }

    @Override
    public boolean matches( Map<String, Object> values ) {
        for( SearchExpression expression : expressions ) {
            if( !expression.matches( values ) ) {
                return false;
            }
        }
        return true;
    }
}
