// Stand-in for the platform's class com.inet.config.structure.core.license.LicenseConfigProperty (the maker's platform is not served by any registry).
package com.inet.config.structure.core.license;

import com.inet.config.ConfigKeyParser;
import com.inet.config.LicenseInfo;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.util.List;

/**
 * The license property of the configuration.
 */
public class LicenseConfigProperty {

    /**
     * Adds an entry for each license of the key list.
     *
     * @param list the target
     * @param licenseKeys the keys separated by comma
     * @param settings the settings of the client
     */
    public static void addLicensesTo( List<LicenseEntry> list, String licenseKeys, ConfigStructureSettings settings ) {
        ConfigKeyParser.Licenses licenses = new ConfigKeyParser().getLicenseInfo( licenseKeys );
        for( LicenseInfo info : licenses.getAll() ) {
            list.add( new LicenseEntry( info, info == licenses.getCurrent() ) );
        }
    }
}
