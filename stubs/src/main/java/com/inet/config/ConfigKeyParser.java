// Stand-in for the platform's class com.inet.config.ConfigKeyParser (the maker's platform is not served by any registry).
// The format of the maker's license keys is not known here, so every key is read as a key that can not be decoded;
// the application then validates it, and no key ever passes.
package com.inet.config;

import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Reads the license keys of the configuration.
 */
public class ConfigKeyParser {

    /**
     * @return the active license of the current configuration or null
     */
    @Nullable
    public static LicenseInfo getCurrent() {
        return new ConfigKeyParser().getLicenseInfo( ConfigurationManager.getInstance().getCurrent().get( ConfigKey.LICENSEKEY.getKey() ) ).getCurrent();
    }

    /**
     * Reads a list of license keys.
     *
     * @param licenseKeys the keys separated by comma, can be null
     * @return the licenses
     */
    public Licenses getLicenseInfo( @Nullable String licenseKeys ) {
        ApplicationDescription application = ServerPluginManager.getInstance().getOptionalInstance( ApplicationDescription.class );
        List<LicenseInfo> all = new ArrayList<>();
        if( licenseKeys != null ) {
            for( String entry : licenseKeys.split( "," ) ) {
                String key = entry.trim();
                if( key.isEmpty() ) {
                    continue;
                }
                Map<String, String> properties = new HashMap<>();
                properties.put( "key", key );
                Supplier<String> error = () -> "The license key can not be read.";
                ((Map)properties).put( "error", error );
                all.add( application != null ? application.validate( properties ) : new LicenseInfo( () -> key, null, error, false, properties ) );
            }
        }
        LicenseInfo current = application != null ? application.getActiveLicenseInfo( all ) : all.isEmpty() ? null : all.get( 0 );
        return new Licenses( all, current );
    }

    /**
     * The licenses of a key list.
     */
    public static class Licenses {

        private final List<LicenseInfo> all;

        private final LicenseInfo current;

        private Licenses( List<LicenseInfo> all, LicenseInfo current ) {
            this.all = all;
            this.current = current;
        }

        /**
         * @return all licenses
         */
        public List<LicenseInfo> getAll() {
            return all;
        }

        /**
         * @return the active license or null
         */
        @Nullable
        public LicenseInfo getCurrent() {
            return current;
        }
    }
}
