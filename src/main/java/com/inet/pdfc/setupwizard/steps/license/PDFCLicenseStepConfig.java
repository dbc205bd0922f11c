package com.inet.pdfc.setupwizard.steps.license;

import com.inet.annotations.JsonData;
import com.inet.setupwizard.basicsteps.license.LicenseStepConfig;

import java.util.Map;

/**
 * The configuration of the License step.
 */
@JsonData
public class PDFCLicenseStepConfig extends LicenseStepConfig {

    /**
     * Stays null when the no-argument constructor is used. This class has no setter, so only the
     * full constructor assigns it.
     */
    private String hardwareId;

    /**
     * Default constructor.
     */
    protected PDFCLicenseStepConfig() {
    }

    /**
     * Creates a license step configuration.
     * 
     * @param licenseKey the license key.
     * @param isIncludedInConfiguration <code>true</code> if the license step is included in the configuration, <code>false</code> otherwise.
     * @param isTrialLicense <code>true</code> if the license key is for a trial license, <code>false</code> otherwise.
     * @param hardwareId the hashed hardware id as a string.
     * @param trialLicenseUrl is an url an admin can use eg. to directly request a normal key
     * @param systemInformations is a map which contains system values (such as domain and hardware id)
     */
    public PDFCLicenseStepConfig(String licenseKey,
                                 boolean isIncludedInConfiguration,
                                 boolean isTrialLicense,
                                 String hardwareId,
                                 String trialLicenseUrl,
                                 Map<String, String> systemInformations) {
        super(licenseKey, isIncludedInConfiguration, isTrialLicense, systemInformations);
        this.hardwareId = hardwareId;
        // Set through the inherited setter because the superclass constructor used here takes no
        // trial URL.
        setTrialLicenseUrl(trialLicenseUrl);
    }

    /**
     * Gets the hashed hardware id as a string.
     * 
     * @return a hashed hardware id.
     */
    public String getHardwareId() {
        return hardwareId;
    }

}
