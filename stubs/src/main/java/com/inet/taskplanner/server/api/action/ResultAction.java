// Stand-in for the platform's class com.inet.taskplanner.server.api.action.ResultAction (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.action;

import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.List;

/**
 * An action that handles the results of the job of a task, created by its ResultActionFactory for one run.
 */
public abstract class ResultAction {

    private volatile int progress;

    /**
     * @param results the results of the job
     * @throws TaskExecutionException if the action fails
     */
    protected abstract void handle( List<JobResultContainer> results ) throws TaskExecutionException;

    /**
     * @param progress the progress from 0 to 100
     */
    protected void setProgress( int progress ) {
        this.progress = progress;
    }

    /**
     * @return the progress from 0 to 100
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Runs the action; the task planner calls it.
     *
     * @param results the results of the job
     * @throws TaskExecutionException if the action fails
     */
    public void execute( List<JobResultContainer> results ) throws TaskExecutionException {
        handle( results );
    }
}
