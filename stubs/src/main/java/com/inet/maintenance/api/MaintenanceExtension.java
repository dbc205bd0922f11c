// Stand-in for the platform's interface com.inet.maintenance.api.MaintenanceExtension (the maker's platform is not served by any registry).
package com.inet.maintenance.api;

/**
 * A page of the maintenance that a plugin adds.
 */
public interface MaintenanceExtension {

    /**
     * @return the ID of the page
     */
    String getId();

    /**
     * @return the title of the page
     */
    String getName();

    /**
     * @return the path of the HTML page
     */
    String getHtmlPage();

    /**
     * @return the key of the help page
     */
    String getHelpKey();
}
