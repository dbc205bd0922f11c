// Stand-in for the platform's interface com.inet.permissions.url.PluginPermissionChecker (the maker's platform is not served by any registry).
package com.inet.permissions.url;

import com.inet.permissions.AccessDeniedException;

import java.net.URL;

/**
 * An extension that allows plugins to use URLs that the host would not allow.
 */
public interface PluginPermissionChecker {

    /**
     * @param url the URL of a report to execute
     * @return true if the plugin allows it
     * @throws AccessDeniedException if the plugin denies it
     */
    boolean checkExecutePermission( URL url ) throws AccessDeniedException;

    /**
     * @param url the location of a report
     * @return true if the plugin allows it
     * @throws AccessDeniedException if the plugin denies it
     */
    boolean checkReportLocation( URL url ) throws AccessDeniedException;
}
