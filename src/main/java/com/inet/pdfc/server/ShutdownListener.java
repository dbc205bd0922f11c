package com.inet.pdfc.server;

import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.persistence.MaintenanceModeListener;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.job.JobInfo;
import com.inet.thread.job.manager.JobManager;

import java.util.List;

/**
 * Listener that terminates all jobs and closes all persistence sessions on shutdown.
 *
 */
public class ShutdownListener implements MaintenanceModeListener {

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdown() {
        JobManager jobManager = JobManager.instance();
        // A snapshot of the jobs at shutdown; jobs started after this point are not terminated
        // here.
        List<JobInfo> allPendingJobs = jobManager.informationAboutJobs();
        // stop all running jobs
        for (JobInfo jobInfo : allPendingJobs) {
            jobManager.terminateJob(jobInfo.getUuid());
        }
        // wait until jobs are terminated
        for (int i = 0; i < 10 * 60 && jobManager.informationAboutJobs().size() != 0; i++) {
            try {
                // Polls once per second for at most 600 rounds, about ten minutes, then continues
                // even if jobs remain.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interruption ends the wait early; the sessions are still closed below.
                break;
            }
        }

        // shutdown all persistence sessions that are opened in this bundle
        PersistenceFactory persistence = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
        // Runs only after the wait, so jobs that ended in time no longer use these sessions.
        persistence.closeAllSessions();
    }

}
