// Stand-in for the platform's class com.inet.thread.job.TerminatedByPausing (the maker's platform is not served by any registry).
package com.inet.thread.job;

/**
 * Ends a job that is paused; the job can be started again later.
 */
public class TerminatedByPausing extends RuntimeException {
}
