// Stand-in for the platform's interface com.inet.plugin.ApplicationDescription (the maker's platform is not served by any registry).
package com.inet.plugin;

import com.inet.config.LicenseInfo;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.shared.utils.Version;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Describes the application that the core plugin provides: name, version and how its licenses are checked.
 */
public interface ApplicationDescription {

    /**
     * @return the version
     */
    Version getVersion();

    /**
     * @return the name of the application
     */
    String getApplicationName();

    /**
     * Selects the active license.
     *
     * @param licenseInfos the licenses of the configuration
     * @return the first license of this application or null
     */
    default LicenseInfo getActiveLicenseInfo( List<LicenseInfo> licenseInfos ) {
        for( LicenseInfo info : licenseInfos ) {
            if( getApplicationName().equals( info.getAttributes().get( "app" ) ) ) {
                return info;
            }
        }
        return null;
    }

    /**
     * Validates the properties of a license key.
     *
     * @param properties the properties; "error" holds a Supplier of the error message if the key could not be read
     * @return the license
     */
    default LicenseInfo validate( Map<String, String> properties ) {
        return new LicenseInfo( () -> properties.get( "displayname" ), properties.get( "licensee" ), (Supplier<String>)(Object)properties.get( "error" ), false, properties );
    }

    /**
     * Adds the parameters of the application to the request for a trial license.
     *
     * @param url the request URL
     * @param settings the settings of the client
     */
    default void appendTrialLicenseParameters( StringBuilder url, ConfigStructureSettings settings ) {
    }

    /**
     * @return the page to request a trial license in a browser, or null
     */
    default String getTrialLicenseBrowserURL() {
        return null;
    }

    /**
     * @return the support mail address, or null
     */
    default String getDefaultSupportAddress() {
        return null;
    }

    /**
     * @return the default HTTP port
     */
    default int getDefaultPort() {
        return 80;
    }

    /**
     * @return the presentation in the remote GUI, or null
     */
    default RemoteGuiInformation getRemoteGuiInformation() {
        return null;
    }

    /**
     * @param height the height of the logo
     * @return the logo, or null
     */
    default URL getLogoURL( int height ) {
        return null;
    }

    /**
     * @return the default number of jobs that run at the same time
     */
    default int getDefaultNumberOfJobs() {
        return 1;
    }

    /**
     * @return the ID of the product in the plugin store, null for none; the host of the stand-ins has no store
     */
    default String getStoreProductId() {
        return null;
    }

    /**
     * @return the report to print help pages, or null
     */
    default URL getHelpPrintReport() {
        return null;
    }

    /**
     * @return the description of the running application, registered by the core plugin
     */
    static ApplicationDescription get() {
        return ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
    }
}
