// Stand-in for the platform's class com.inet.setupwizard.basicsteps.license.LoadTrialLicenseResponse (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.license;

import com.inet.annotations.JsonData;

/**
 * The answer to a request for a license key on the license page: the key, or a link (as HTML) to get one by hand.
 */
@JsonData
public class LoadTrialLicenseResponse {

    private String licenseKey;

    private boolean trial;

    private String trialLicenseUrl;

    private LoadTrialLicenseResponse( String licenseKey, boolean trial, String trialLicenseUrl ) {
        this.licenseKey = licenseKey;
        this.trial = trial;
        this.trialLicenseUrl = trialLicenseUrl;
    }

    /**
     * @param licenseKey the key, empty for none
     * @param trial true if it is a trial key
     * @return the answer with the key
     */
    public static LoadTrialLicenseResponse forTrialKey( String licenseKey, boolean trial ) {
        return new LoadTrialLicenseResponse( licenseKey, trial, null );
    }

    /**
     * @param trialLicenseUrl the HTML text with the link to get a key by hand
     * @return the answer with the link
     */
    public static LoadTrialLicenseResponse forTrialLicenseUrl( String trialLicenseUrl ) {
        return new LoadTrialLicenseResponse( null, false, trialLicenseUrl );
    }
}
