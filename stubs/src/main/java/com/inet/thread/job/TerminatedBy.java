// Stand-in for the platform's enum com.inet.thread.job.TerminatedBy (the maker's platform is not served by any registry).
package com.inet.thread.job;

/**
 * Who ends a running job.
 */
public enum TerminatedBy {
    /** a user, through the list of jobs */
    USER
}
