// Stand-in for the platform's class com.inet.plugin.website.WellKnownWebsites (the maker's platform is not served by any registry).
package com.inet.plugin.website;

/**
 * The addresses of the web pages that the applications link to; the stand-in uses a reserved example domain.
 */
public class WellKnownWebsites {

    /** The page on which a license key is requested for an activation key by hand. */
    public static final String LICENSE_TOOL_BASE_URL = "https://www.vendor.example/activate";
}
