// Stand-in for the platform's class com.inet.thread.job.manager.JobManager (the maker's platform is not served by any registry).
package com.inet.thread.job.manager;

import com.inet.thread.job.JobDoneListener;
import com.inet.thread.job.JobInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the jobs of the host and tells which are running.
 */
public class JobManager {

    private static final JobManager INSTANCE = new JobManager();

    // the running jobs by their ID with the code that stops them
    private final Map<String, JobInfo> jobs = new LinkedHashMap<>();

    private final Map<String, Runnable> terminators = new LinkedHashMap<>();

    private final List<JobDoneListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * @return the job manager
     */
    public static JobManager instance() {
        return INSTANCE;
    }

    /**
     * @return the running jobs
     */
    public synchronized List<JobInfo> informationAboutJobs() {
        return new ArrayList<>( jobs.values() );
    }

    /**
     * Asks a running job to stop.
     *
     * @param uuid the ID of the job
     */
    public void terminateJob( String uuid ) {
        Runnable terminator;
        synchronized( this ) {
            terminator = terminators.get( uuid );
        }
        if( terminator != null ) {
            terminator.run();
        }
    }

    /**
     * @param listener informed when a job has finished
     */
    public void addJobDoneListener( JobDoneListener listener ) {
        listeners.add( listener );
    }

    /**
     * @param listener the listener to remove
     */
    public void removeJobDoneListener( JobDoneListener listener ) {
        listeners.remove( listener );
    }
}
