// Stand-in for the platform's class com.inet.thread.job.manager.JobManager (the maker's platform is not served by any registry).
package com.inet.thread.job.manager;

import com.inet.id.GUID;
import com.inet.thread.job.Job;
import com.inet.thread.job.JobDoneListener;
import com.inet.thread.job.JobInfo;
import com.inet.thread.job.TerminatedBy;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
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

    /**
     * Runs a job in a thread of its own, in the session of the job and as the current user; while it runs, it is
     * listed and can be terminated.
     *
     * @param job the job
     * @param <T> the type of the result
     * @return the result, when the job is done
     */
    public <T> CompletableFuture<T> submitJob( Job<T> job ) {
        String uuid = UUID.randomUUID().toString();
        GUID user = UserManager.getInstance().getCurrentUserAccountID();
        JobInfo info = new JobInfo( uuid, job.jobType(), user );
        synchronized( this ) {
            jobs.put( uuid, info );
            terminators.put( uuid, () -> job.terminate( TerminatedBy.USER ) );
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        Thread thread = new Thread( () -> {
            job.getSession().setThreadLocal();
            try( UserAccountScope scope = user != null ? UserAccountScope.create( user ) : null ) {
                future.complete( job.call() );
            } catch( Throwable th ) {
                future.completeExceptionally( th );
            } finally {
                job.getSession().resetThreadLocal();
                synchronized( this ) {
                    jobs.remove( uuid );
                    terminators.remove( uuid );
                }
                listeners.forEach( listener -> listener.jobDone( info ) );
            }
        }, job.name() );
        thread.setDaemon( true );
        thread.start();
        return future;
    }
}
