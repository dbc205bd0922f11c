package com.inet.pdfc.setupwizard.steps.license;

import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.license.LicenseStep;
import com.inet.setupwizard.basicsteps.license.LicenseStepConfig;
import com.inet.setupwizard.basicsteps.license.LicenseStepConfigChecker;
import com.inet.setupwizard.basicsteps.license.TrialLicenseKeyProvider;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.List;

/**
 * This step is used to include the license key in the configuration. It can also request a trial key
 * and include that one.
 */
public class PDFCLicenseStep extends LicenseStep {

    /**
     * Creates a PDFC license step.
     * 
     * @param licenseStepConfigChecker the {@link LicenseStepConfigChecker} to use later.
     * @param licenseKeyProvider to provide the trial license key
     */
    public PDFCLicenseStep(LicenseStepConfigChecker licenseStepConfigChecker, TrialLicenseKeyProvider licenseKeyProvider) {
        // The PDFC provider adds the domain and the hashed hardware id to the system information
        // shown on the step.
        super(licenseStepConfigChecker, licenseKeyProvider, new PDFCSystemInformationProvider());
    }

    @Override
    public URL resourceURL(String resourcePath) {
        // getClass() resolves relative paths against the runtime class's package, so a subclass
        // looks up resources next to itself.
        return getClass().getResource(resourcePath);
    }

    @Override
    public List<ServiceMethod<?, ?>> getServiceMethods() {
        // The base list is extended in place, so the base class must return a modifiable list.
        List<ServiceMethod<?, ?>> serviceMethods = super.getServiceMethods();
        serviceMethods.add(new ApplyActivationKeyMethod());
        return serviceMethods;
    }

    /**
     * Updates the given configuration.
     *
     * @param storage is the persisted storage of previously executed step configurations
     * @param repository access to the pages of the step
     * @param configuration to be updated
     * @param configurationair key of the steps data
     * @return the updated configuration with the hashed hardware id
     */
    public PDFCLicenseStepConfig updateLicenseConfiguration(StepConfigurationStorage storage,
                                                            StepsRepository repository,
                                                            LicenseStepConfig configuration,
                                                            StepKey configurationair) {

        // Must call super.updateConfiguration explicitly. Calling updateConfiguration here would
        // loop forever, because the override below delegates back to this method.
        LicenseStepConfig licensestepconfiguration =
                super.updateConfiguration(storage, repository, configuration, configurationair);

        // the base implementation may return a plain license step configuration, which is converted here
        if (!(licensestepconfiguration instanceof PDFCLicenseStepConfig)) {
            // The hardware id is read fresh only on conversion. A PDFCLicenseStepConfig returned
            // by the base keeps the id it already holds.
            String hashedHardwareId = PDFCLicenseChecker.getHashedHardwareKey();
            String keyToShow = licensestepconfiguration.licenseKey();
            return new PDFCLicenseStepConfig(keyToShow, //
                                             licensestepconfiguration.isIncludedInConfiguration(), //
                                             licensestepconfiguration.isTrialLicense(), //
                                             hashedHardwareId, //
                                             licensestepconfiguration.getTrialLicenseUrl(), //
                                             licensestepconfiguration.getSystemInformations()); //
        }

        return (PDFCLicenseStepConfig)licensestepconfiguration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getDataType() {
        // Reports the PDFC config type, which matches what updateConfiguration always returns.
        return PDFCLicenseStepConfig.class;
    }

    @Override
    public LicenseStepConfig updateConfiguration(StepConfigurationStorage storage,
                                                 StepsRepository repository,
                                                 LicenseStepConfig configuration,
                                             StepKey configurationair) {
        // Routing through updateLicenseConfiguration means every update path returns a
        // PDFCLicenseStepConfig carrying a hardware id.
        return updateLicenseConfiguration(storage, repository, configuration, configurationair);
    }

}
