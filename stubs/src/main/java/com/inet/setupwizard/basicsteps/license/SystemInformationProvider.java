// Stand-in for the platform's interface com.inet.setupwizard.basicsteps.license.SystemInformationProvider (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.license;

import java.util.Map;

/**
 * Gives the information about the system that the license step shows, for example the hardware ID.
 */
public interface SystemInformationProvider {

    /**
     * @return the values by their label
     */
    Map<String, String> getSystemInformations();
}
