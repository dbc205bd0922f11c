// Stand-in for the platform's setup plugin "setupwizard" (the maker's platform is not served by any registry).
// The host has no setup user interface: when the plugins are initialized, it runs the setup steps of the plugins that
// have pending tasks, in the order of their priority, each with the configuration that it builds itself; a step that
// runs once only and ran before is skipped. Then it informs the SetupStepsExecutionListeners, applies the
// PluginActivationInformations to the setting "plugins.activated" (effective at the next start) and stores the
// versions of the loaded plugins under "setup/plugins/<ID>" in the persistence.
package com.inet.setupwizard;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;

/**
 * The setup of the host.
 */
@PluginInfo( id = "setupwizard", version = "1.0", description = "Runs the setup steps of the plugins" )
public class SetupWizardPlugin implements ServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager manager ) {
        manager.register( ServerPluginManagerListener.class, () -> runSteps( manager ) );
    }

    @Override
    public void init( ServerPluginManager manager ) {
        // the steps run when all plugins are initialized
    }

    /**
     * Runs the setup.
     *
     * @param manager the plugin manager with the registered steps
     */
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public static void runSteps( ServerPluginManager manager ) {
        List<SetupStep> steps = manager.get( SetupStep.class );
        steps.sort( Comparator.comparing( SetupStep::getPriority ) );
        Map<String, String> versions = new TreeMap<>();
        for( String id : manager.getLoadedPlugins() ) {
            versions.put( id, manager.getPluginDescription( id ).getVersionString() );
        }
        ApplicationDescription application = manager.getOptionalInstance( ApplicationDescription.class );
        String version = application != null ? String.valueOf( application.getVersion() ) : "0";
        StepKey previous = null;
        for( SetupStep step : steps ) {
            try {
                PersistenceEntry ran = Persistence.getInstance().resolve( "setup/" + step.stepKey() );
                if( (step.getExecutionRestriction() == SetupStep.ExecutionRestriction.ONLY_ONCE && ran.exists()) || !step.hasPendingTasks() ) {
                    continue;
                }
                StepConfiguration config = step.updateConfiguration( new StepConfigurationStorage(), new StepsRepository(), null, previous );
                step.execute( config != null ? config : new EmptyStepConfig(), versions );
                ran.setString( version );
                SetupLogger.LOGGER.info( "Setup step done: " + step.getStepDisplayName() );
                previous = step.stepKey();
            } catch( Throwable th ) {
                SetupLogger.LOGGER.error( "Setup step " + step.stepKey() + " failed: " + th );
            }
        }
        manager.get( SetupStepsExecutionListener.class ).forEach( SetupStepsExecutionListener::stepsExecuted );
        applyActivation( manager );
        versions.forEach( ( id, pluginVersion ) -> Persistence.getInstance().resolve( "setup/plugins/" + id ).setString( pluginVersion ) );
    }

    /**
     * Sets the plugins to activate and to deactivate that the PluginActivationInformations name.
     */
    private static void applyActivation( ServerPluginManager manager ) {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        String json = config.get( ConfigKey.PLUGINS_ACTIVATED.getKey() );
        Map<String, Boolean> activation = json == null || json.trim().isEmpty() ? new HashMap<>() : new Json().fromJson( json, Map.class );
        Map<String, Boolean> all = new HashMap<>();
        for( String id : manager.getAvailablePlugins() ) {
            all.put( id, !Boolean.FALSE.equals( activation.get( id ) ) );
        }
        Map<String, Boolean> changes = new HashMap<>();
        for( PluginActivationInformation information : manager.get( PluginActivationInformation.class ) ) {
            List<String> activate = information.getPluginsToActivate( all );
            List<String> remove = information.getPluginsToRemove( all );
            if( activate != null ) {
                activate.forEach( id -> changes.put( id, Boolean.TRUE ) );
            }
            if( remove != null ) {
                remove.forEach( id -> changes.put( id, Boolean.FALSE ) );
            }
        }
        boolean changed = false;
        for( Map.Entry<String, Boolean> change : changes.entrySet() ) {
            if( !change.getValue().equals( all.get( change.getKey() ) ) ) {
                activation.put( change.getKey(), change.getValue() );
                changed = true;
            }
        }
        if( changed ) {
            config.put( ConfigKey.PLUGINS_ACTIVATED.getKey(), new Json().toJson( activation ) );
            try {
                config.flush();
            } catch( BackingStoreException ex ) {
                SetupLogger.LOGGER.error( ex );
            }
            SetupLogger.LOGGER.info( "Plugin activation changed: " + activation );
        }
    }
}
