// Stand-in for the platform's class com.inet.taskplanner.server.api.job.JobSummaryInfo (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.common.SummaryEntry;

import java.util.List;

/**
 * The summary of a job: its settings and its condition.
 */
public class JobSummaryInfo {

    private final List<SummaryEntry> details;

    private final List<SummaryEntry> conditions;

    /**
     * @param details the lines of the settings
     * @param conditions the lines of the condition
     */
    public JobSummaryInfo( List<SummaryEntry> details, List<SummaryEntry> conditions ) {
        this.details = details;
        this.conditions = conditions;
    }
}
