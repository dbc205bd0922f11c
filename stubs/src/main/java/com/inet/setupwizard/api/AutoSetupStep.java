// Stand-in for the platform's class com.inet.setupwizard.api.AutoSetupStep (the maker's platform is not served by any registry).
// The setup of the host (SetupWizardPlugin) stores the version of the application at which a step ran in the
// persistence under "setup/<key of the step>".
package com.inet.setupwizard.api;

import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.shared.utils.Version;

import java.io.UncheckedIOException;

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
}
