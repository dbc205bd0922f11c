// Stand-in for the platform's class com.inet.setupwizard.basicsteps.defaultwebserver.update.DefaultUpdateWebServerStep (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.defaultwebserver.update;

import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepKey;

import java.nio.file.Path;
import java.util.Map;

/**
 * Converts the web server settings that older versions of the platform stored in their installation folder. The host of
 * the stand-ins keeps the port in the configuration only, so there is never anything to convert.
 */
public class DefaultUpdateWebServerStep extends AutoSetupStep<EmptyStepConfig> {

    private static final StepKey STEP_KEY = new StepKey( "defaultUpdateWebServer" );

    /**
     * @param baseDirectory the installation folder
     */
    public DefaultUpdateWebServerStep( Path baseDirectory ) {
        // the host has no web server settings of older versions
    }

    @Override
    public StepKey stepKey() {
        return STEP_KEY;
    }

    @Override
    public String getStepDisplayName() {
        return "Update of the web server";
    }

    @Override
    public boolean hasPendingTasks() {
        return false;
    }

    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority( 610 );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config ) {
        return () -> "The web server settings of an older version are converted.";
    }

    @Override
    public void execute( EmptyStepConfig config, Map<String, String> parameters ) {
        // never pending
    }
}
