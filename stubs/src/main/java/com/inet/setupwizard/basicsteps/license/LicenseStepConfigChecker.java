// Stand-in for the platform's class com.inet.setupwizard.basicsteps.license.LicenseStepConfigChecker (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.license;

import com.inet.config.ConfigKeyParser;
import com.inet.config.LicenseInfo;

import javax.annotation.Nullable;

/**
 * Checks the license key of the license step with the license validation of the application.
 */
public class LicenseStepConfigChecker {

    /**
     * @param licenseKey the license keys, separated by commas, null for none
     * @return true if the active license of the keys is valid
     */
    public boolean isValid( @Nullable String licenseKey ) {
        LicenseInfo license = new ConfigKeyParser().getLicenseInfo( licenseKey ).getCurrent();
        return license != null && license.isValid();
    }
}
