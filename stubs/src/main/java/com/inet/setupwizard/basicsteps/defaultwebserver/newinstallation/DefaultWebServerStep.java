// Stand-in for the platform's class com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation.DefaultWebServerStep (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepConfigurationUpdater;
import com.inet.shared.servlet.PortChecker;

import java.nio.file.Path;
import java.util.Map;
import java.util.prefs.BackingStoreException;

/**
 * On a new installation, sets the port of the web server: the default port of the application, or the next free one.
 */
public class DefaultWebServerStep extends AutoSetupStep<EmptyStepConfig> {

    private static final StepKey STEP_KEY = new StepKey( "defaultWebServer" );

    private final WebServerStepConfigurationUpdater updater;

    /**
     * @param baseDirectory the installation folder
     * @param portChecker checks whether a port is free
     * @param updater chooses the port
     * @param proxySetupMetaData the settings of a proxy
     */
    public DefaultWebServerStep( Path baseDirectory, PortChecker portChecker, WebServerStepConfigurationUpdater updater, ProxySetupMetaDataInConfigurationIO proxySetupMetaData ) {
        this.updater = updater;
    }

    @Override
    public StepKey stepKey() {
        return STEP_KEY;
    }

    @Override
    public String getStepDisplayName() {
        return "Web server";
    }

    @Override
    public boolean hasPendingTasks() {
        String port = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.LISTENER_PORT.getKey() );
        return port == null || port.trim().isEmpty();
    }

    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority( 600 );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config ) {
        return () -> "The port of the web server is set.";
    }

    @Override
    public void execute( EmptyStepConfig config, Map<String, String> parameters ) throws StepExecutionException {
        ApplicationDescription application = ServerPluginManager.getInstance().getOptionalInstance( ApplicationDescription.class );
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        configuration.put( ConfigKey.LISTENER_PORT.getKey(), String.valueOf( updater.choosePort( application != null ? application.getDefaultPort() : 80 ) ) );
        try {
            configuration.flush();
        } catch( BackingStoreException ex ) {
            throw new StepExecutionException( ex );
        }
    }
}
