// Stand-in for the platform's class com.inet.config.structure.core.CoreSystemStructureProvider (the maker's platform is not served by any registry).
// The license server of this stand-in refuses every request: no key is ever made.
package com.inet.config.structure.core;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.logging.LogManager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.annotation.Nullable;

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
     * @return the public domain of this server, the host of the setting "server.url", or null if it is not set
     */
    @Nullable
    public static String getPublicDomain() {
        String url = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.SERVER_URL.getKey() );
        try {
            return url == null || url.trim().isEmpty() ? null : new URL( url.trim() ).getHost();
        } catch( MalformedURLException ex ) {
            return null;
        }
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
