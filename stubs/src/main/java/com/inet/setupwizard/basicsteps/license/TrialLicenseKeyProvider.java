// Stand-in for the platform's interface com.inet.setupwizard.basicsteps.license.TrialLicenseKeyProvider (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.license;

/**
 * Requests a trial license key when the license step finds no valid key.
 */
public interface TrialLicenseKeyProvider {

    /**
     * @return the trial license key or null if none can be had
     */
    String tryToDownloadTrialLicenseKey();
}
