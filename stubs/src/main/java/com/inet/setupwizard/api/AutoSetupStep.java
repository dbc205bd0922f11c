// Stand-in for the platform's class com.inet.setupwizard.api.AutoSetupStep (the maker's platform is not served by any registry).
// The host runs the pending steps when the plugins are initialized; the version of the application at which a step
// ran is stored in the persistence under "setup/<key of the step>".
package com.inet.setupwizard.api;

import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.Version;

import java.io.UncheckedIOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A setup step that runs without the user, for example a migration of data.
 *
 * @param <C> the type of the configuration of the step
 */
public abstract class AutoSetupStep<C extends StepConfiguration> extends SetupStep<C> {

    /**
     * @return the version of the application when this step ran last, null if it never ran
     */
    @Nullable
    protected Version getLastMigratedVersionOfThisPlugin() {
        try {
            String version = entry( this ).getString();
            return version == null ? null : new Version( version.trim() );
        } catch( UncheckedIOException ex ) {
            return null;
        }
    }

    private static PersistenceEntry entry( SetupStep<?> step ) {
        return Persistence.getInstance().resolve( "setup/" + step.stepKey() );
    }

    /**
     * Runs the automatic steps that have pending tasks in the order of their priority; a step that runs once only
     * and has run is skipped.
     *
     * @param manager the plugin manager with the registered steps
     */
    public static void runPendingSteps( ServerPluginManager manager ) {
        List<SetupStep> steps = manager.get( SetupStep.class );
        steps.sort( Comparator.comparing( SetupStep::getPriority ) );
        ApplicationDescription application = manager.getOptionalInstance( ApplicationDescription.class );
        String version = application != null ? String.valueOf( application.getVersion() ) : "0";
        for( SetupStep step : steps ) {
            try {
                PersistenceEntry ran = entry( step );
                if( !(step instanceof AutoSetupStep) || (step.getExecutionRestriction() == ExecutionRestriction.ONLY_ONCE && ran.exists()) || !step.hasPendingTasks() ) {
                    continue;
                }
                step.execute( new EmptyStepConfig(), new HashMap<>() );
                ran.setString( version );
                LogManager.getApplicationLogger().info( "Setup step done: " + step.getStepDisplayName() );
            } catch( Throwable th ) {
                LogManager.getApplicationLogger().error( "Setup step " + step.stepKey() + " failed: " + th );
            }
        }
    }
}
