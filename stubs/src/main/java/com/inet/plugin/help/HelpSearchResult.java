// Stand-in for the platform's class com.inet.plugin.help.HelpSearchResult (the maker's platform is not served by any registry).
package com.inet.plugin.help;

import java.util.List;

/**
 * The result of a search of the help: the pages found and the words searched for.
 */
public class HelpSearchResult {

    private final List<HelpSearchRecord> records;

    private final List<String> tokens;

    /**
     * @param records the pages found
     * @param tokens the words searched for
     */
    public HelpSearchResult( List<HelpSearchRecord> records, List<String> tokens ) {
        this.records = records;
        this.tokens = tokens;
    }

    /**
     * @return the pages found
     */
    public List<HelpSearchRecord> getHelpPageRecords() {
        return records;
    }

    /**
     * @return the words searched for, to highlight them
     */
    public List<String> getSearchableTokens() {
        return tokens;
    }
}
