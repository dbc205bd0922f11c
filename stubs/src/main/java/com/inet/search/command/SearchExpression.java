// Stand-in for the platform's class com.inet.search.command.SearchExpression (the maker's platform is not served by any registry).
package com.inet.search.command;

import java.util.Map;

/**
 * A condition on the values of an entry.
 */
public abstract class SearchExpression {

    /**
     * @param values the values of an entry by tag
     * @return true if the entry matches
     */
    public abstract boolean matches( Map<String, Object> values );
}
