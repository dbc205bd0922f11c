// Stand-in for the platform's interface com.inet.thread.job.JobDoneListener (the maker's platform is not served by any registry).
package com.inet.thread.job;

/**
 * Informed when a job has finished.
 */
@FunctionalInterface
public interface JobDoneListener {

    /**
     * @param job the finished job
     */
    void jobDone( JobInfo job );
}
