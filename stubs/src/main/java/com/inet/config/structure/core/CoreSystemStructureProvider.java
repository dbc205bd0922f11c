// Stand-in for the platform's class com.inet.config.structure.core.CoreSystemStructureProvider (the maker's platform is not served by any registry).
// The license server of this stand-in refuses every request: no key is ever made.
package com.inet.config.structure.core;

import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.logging.LogManager;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * The system part of the configuration structure: licenses and the license server.
 */
public class CoreSystemStructureProvider {

    private static final Set<String> LICENSE_FILTER_PLUGINS = new ConcurrentSkipListSet<>();

    /**
     * Shows only the licenses of the given plugin.
     *
     * @param pluginId the plugin ID
     */
    public static void addFilterPropertyLicense( String pluginId ) {
        LICENSE_FILTER_PLUGINS.add( pluginId );
    }

    /**
     * @return true if the application runs in a Docker container
     */
    public static boolean isDocker() {
        return Files.exists( Paths.get( "/.dockerenv" ) );
    }

    /**
     * Requests a trial license for the settings. The license server refuses, so no key is stored.
     *
     * @param settings the settings of the client
     */
    public static void requestTrialLicense( ConfigStructureSettings settings ) {
        try {
            requestTrialLicenseKey();
        } catch( IOException ex ) {
            LogManager.getConfigLogger().warn( ex.getMessage() );
        }
    }

    /**
     * Requests a trial license key from the license server.
     *
     * @return the key
     * @throws IOException always, the license server refuses
     */
    public static String requestTrialLicenseKey() throws IOException {
        throw new ConnectException( "The license server refused the request." );
    }
}
