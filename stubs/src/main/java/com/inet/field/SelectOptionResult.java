// Stand-in for the platform's class com.inet.field.SelectOptionResult (the maker's platform is not served by any registry).
package com.inet.field;

import java.util.List;

/**
 * The options of a selection that fit a filter.
 */
public class SelectOptionResult {

    private final int totalCount;

    private final List<SelectOption> options;

    /**
     * @param totalCount the number of all options that fit
     * @param options the options
     */
    public SelectOptionResult( int totalCount, List<SelectOption> options ) {
        this.totalCount = totalCount;
        this.options = options;
    }
}
