// Stand-in for the platform's class com.inet.taskplanner.server.api.common.SummaryInfo (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.common;

import java.util.List;

/**
 * The summary of a result action.
 */
public class SummaryInfo {

    private final List<SummaryEntry> entries;

    /**
     * @param entries the lines
     */
    public SummaryInfo( List<SummaryEntry> entries ) {
        this.entries = entries;
    }
}
