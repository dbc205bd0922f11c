// Stand-in for the platform's interface com.inet.http.MDNSServletService (the maker's platform is not served by any registry).
package com.inet.http;

/**
 * A service of the web server that clients find by multicast DNS: its path and its DNS-SD service type.
 */
public interface MDNSServletService {

    /**
     * @return the path of the service on the web server
     */
    String getPathSpec();

    /**
     * @return the service type, for example "_name._tcp"
     */
    String getMDNSServiceType();
}
