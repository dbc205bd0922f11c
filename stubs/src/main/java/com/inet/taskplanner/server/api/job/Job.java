// Stand-in for the platform's class com.inet.taskplanner.server.api.job.Job (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.error.TaskExecutionException;

import javax.annotation.Nullable;

/**
 * A job of a task, created by its JobFactory for one run.
 */
public abstract class Job {

    private final ConditionDefinition condition;

    private volatile int progress;

    /**
     * @param condition the condition of the job, null for none
     */
    protected Job( @Nullable ConditionDefinition condition ) {
        this.condition = condition;
    }

    /**
     * Runs the job.
     *
     * @return the results, null if the job was stopped
     * @throws TaskExecutionException if the job fails
     */
    protected abstract JobResultContainer run() throws TaskExecutionException;

    /**
     * Asks the running job to stop.
     */
    public abstract void stopRequested();

    /**
     * @param condition the condition of the job, null for none
     * @return true if the results of the last run meet it
     */
    protected abstract boolean evaluateCondition( @Nullable ConditionDefinition condition );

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
     * Runs the job; the task planner calls it.
     *
     * @return the results, null if the job was stopped
     * @throws TaskExecutionException if the job fails
     */
    public JobResultContainer execute() throws TaskExecutionException {
        return run();
    }

    /**
     * @return true if the results of the last run meet the condition of the job
     */
    public boolean isConditionMet() {
        return evaluateCondition( condition );
    }
}
