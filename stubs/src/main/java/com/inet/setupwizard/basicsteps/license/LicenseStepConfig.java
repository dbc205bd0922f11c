// Stand-in for the platform's class com.inet.setupwizard.basicsteps.license.LicenseStepConfig (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.license;

import com.inet.annotations.JsonData;
import com.inet.setupwizard.api.StepConfiguration;

import java.util.Map;

/**
 * The configuration of the license step.
 */
@JsonData
public class LicenseStepConfig extends StepConfiguration {

    private String licenseKey;

    private boolean includedInConfiguration;

    private boolean trialLicense;

    private String trialLicenseUrl;

    private Map<String, String> systemInformations;

    /**
     * For the deserialization.
     */
    protected LicenseStepConfig() {
    }

    /**
     * @param licenseKey the license key
     * @param includedInConfiguration true if the key is stored in the configuration
     * @param trialLicense true if it is a trial key
     * @param systemInformations the information about the system shown with the key
     */
    public LicenseStepConfig( String licenseKey, boolean includedInConfiguration, boolean trialLicense, Map<String, String> systemInformations ) {
        this.licenseKey = licenseKey;
        this.includedInConfiguration = includedInConfiguration;
        this.trialLicense = trialLicense;
        this.systemInformations = systemInformations;
    }

    /**
     * @return the license key
     */
    public String licenseKey() {
        return licenseKey;
    }

    /**
     * @return true if the key is stored in the configuration
     */
    public boolean isIncludedInConfiguration() {
        return includedInConfiguration;
    }

    /**
     * @return true if it is a trial key
     */
    public boolean isTrialLicense() {
        return trialLicense;
    }

    /**
     * @return the link to get a key by hand, null for none
     */
    public String getTrialLicenseUrl() {
        return trialLicenseUrl;
    }

    /**
     * @param trialLicenseUrl the link to get a key by hand
     */
    public void setTrialLicenseUrl( String trialLicenseUrl ) {
        this.trialLicenseUrl = trialLicenseUrl;
    }

    /**
     * @return the information about the system shown with the key
     */
    public Map<String, String> getSystemInformations() {
        return systemInformations;
    }
}
