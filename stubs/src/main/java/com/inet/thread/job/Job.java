// Stand-in for the platform's interface com.inet.thread.job.Job (the maker's platform is not served by any registry).
package com.inet.thread.job;

import com.inet.thread.RunnableSession;

import java.util.concurrent.Callable;

/**
 * A job that the JobManager runs in a thread of its own, with the figures by which the platform plans its resources.
 *
 * @param <T> the type of the result
 */
public interface Job<T> extends Callable<T> {

    /**
     * @return the name, also of the thread
     */
    String name();

    /**
     * @return the kind of job, shown in the list of jobs
     */
    String jobType();

    /**
     * Asks the running job to end.
     *
     * @param terminatedBy who ends it
     */
    void terminate( TerminatedBy terminatedBy );

    /**
     * @return the estimated memory in MB
     */
    int estimatedMemory();

    /**
     * @return the estimated swap size in bytes
     */
    long swapSize();

    /**
     * @return the estimated number of object handles
     */
    long objectHandles();

    /**
     * @return the estimated memory size in MB
     */
    long memorySize();

    /**
     * @return the session in which the job runs
     */
    RunnableSession getSession();
}
