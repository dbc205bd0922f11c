// Stand-in for the platform's class com.inet.setupwizard.api.SetupStep (the maker's platform is not served by any registry).
package com.inet.setupwizard.api;

import java.util.Map;

/**
 * A step of the setup of the host, for example a migration of data to a new version.
 *
 * @param <C> the type of the configuration of the step
 */
public abstract class SetupStep<C extends StepConfiguration> {

    /**
     * How often a step runs.
     */
    public enum ExecutionRestriction {
        /** The step runs whenever it has pending tasks. */
        NONE,
        /** The step runs once only. */
        ONLY_ONCE
    }

    /**
     * @return the unique key
     */
    public abstract StepKey stepKey();

    /**
     * @return the display name
     */
    public abstract String getStepDisplayName();

    /**
     * @return true if the step has something to do
     */
    public abstract boolean hasPendingTasks();

    /**
     * @return the position among the steps
     */
    public abstract SetupStepPriority getPriority();

    /**
     * @param config the configuration
     * @return the text that tells what the step does
     */
    public abstract InfoMessageGetter getExecutionInfoMessage( C config );

    /**
     * Runs the step.
     *
     * @param config the configuration
     * @param parameters the versions of the plugins by their ID
     * @throws StepExecutionException if the step fails
     */
    public abstract void execute( C config, Map<String, String> parameters ) throws StepExecutionException;

    /**
     * @return how often the step runs
     */
    public ExecutionRestriction getExecutionRestriction() {
        return ExecutionRestriction.NONE;
    }
}
