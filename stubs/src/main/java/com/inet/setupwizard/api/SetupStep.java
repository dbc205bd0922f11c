// Stand-in for the platform's class com.inet.setupwizard.api.SetupStep (the maker's platform is not served by any registry).
package com.inet.setupwizard.api;

import com.inet.persistence.Persistence;
import com.inet.shared.utils.Version;

import java.io.UncheckedIOException;
import java.util.Map;

import javax.annotation.Nullable;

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

    /**
     * @param config the configuration
     * @return true if the step changes data in a way that can not be undone
     */
    public boolean willPerformIrreversibleMigration( C config ) {
        return false;
    }

    /**
     * @param config the configuration
     * @return true if the server must restart after the step ran
     */
    public boolean doesRequireToRestartServerAfterExecution( C config ) {
        return false;
    }

    /**
     * Builds the configuration of the step for a run.
     *
     * @param storage the configurations of earlier runs
     * @param repository the pages of the steps
     * @param previous the configuration of the step so far, null for none
     * @param previousStepKey the key of the step that ran before, null for none
     * @return the configuration, null for none
     */
    @Nullable
    public C updateConfiguration( StepConfigurationStorage storage, StepsRepository repository, @Nullable C previous, @Nullable StepKey previousStepKey ) {
        return previous;
    }

    /**
     * @param pluginId the ID of a plugin
     * @return the version of the plugin when the setup ran last, null if it never ran with the plugin
     */
    @Nullable
    public static Version getLastMigratedVersionOf( String pluginId ) {
        try {
            String version = Persistence.getInstance().resolve( "setup/plugins/" + pluginId ).getString();
            return version == null ? null : new Version( version.trim() );
        } catch( UncheckedIOException ex ) {
            return null;
        }
    }
}
