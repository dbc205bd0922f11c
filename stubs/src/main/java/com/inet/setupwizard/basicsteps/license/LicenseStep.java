// Stand-in for the platform's class com.inet.setupwizard.basicsteps.license.LicenseStep (the maker's platform is not served by any registry).
// The step is pending while the configuration has no valid license key. Its configuration holds the configured key,
// else a trial key from the TrialLicenseKeyProvider; the step stores a valid key in the configuration and fails
// without one, so it stays pending.
package com.inet.setupwizard.basicsteps.license;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;

/**
 * The step that includes the license key in the configuration.
 */
public class LicenseStep extends SetupStep<LicenseStepConfig> {

    private static final StepKey STEP_KEY = new StepKey( "license" );

    private final LicenseStepConfigChecker checker;

    private final TrialLicenseKeyProvider trialProvider;

    private final SystemInformationProvider systemInformation;

    /**
     * @param checker checks the license keys
     * @param trialProvider requests a trial key
     * @param systemInformation the information about the system shown with the key
     */
    public LicenseStep( LicenseStepConfigChecker checker, TrialLicenseKeyProvider trialProvider, SystemInformationProvider systemInformation ) {
        this.checker = checker;
        this.trialProvider = trialProvider;
        this.systemInformation = systemInformation;
    }

    @Override
    public StepKey stepKey() {
        return STEP_KEY;
    }

    @Override
    public String getStepDisplayName() {
        return "License";
    }

    @Override
    public boolean hasPendingTasks() {
        return !checker.isValid( ConfigurationManager.getInstance().getCurrent().get( ConfigKey.LICENSEKEY.getKey() ) );
    }

    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority( 100 );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( LicenseStepConfig config ) {
        return () -> "The license key is stored in the configuration.";
    }

    @Override
    public LicenseStepConfig updateConfiguration( StepConfigurationStorage storage, StepsRepository repository, LicenseStepConfig configuration, StepKey previousStepKey ) {
        String key = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.LICENSEKEY.getKey() );
        boolean trial = false;
        if( !checker.isValid( key ) ) {
            String trialKey = trialProvider.tryToDownloadTrialLicenseKey();
            if( trialKey != null ) {
                key = trialKey;
                trial = true;
            }
        }
        return new LicenseStepConfig( key, true, trial, systemInformation.getSystemInformations() );
    }

    @Override
    public void execute( LicenseStepConfig config, Map<String, String> parameters ) throws StepExecutionException {
        if( config == null || !checker.isValid( config.licenseKey() ) ) {
            throw new StepExecutionException( "There is no valid license key", null );
        }
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        configuration.put( ConfigKey.LICENSEKEY.getKey(), config.licenseKey() );
        try {
            configuration.flush();
        } catch( BackingStoreException ex ) {
            throw new StepExecutionException( ex );
        }
    }

    /**
     * @param resourcePath the path of a resource of the page of the step
     * @return the resource, relative to the class of the step
     */
    public URL resourceURL( String resourcePath ) {
        return LicenseStep.class.getResource( resourcePath );
    }

    /**
     * @return the methods that the page of the step calls; a new list, to which subclasses add
     */
    public List<ServiceMethod<?, ?>> getServiceMethods() {
        return new ArrayList<>();
    }

    /**
     * @return the type of the configuration
     */
    public Type getDataType() {
        return LicenseStepConfig.class;
    }
}
