// Stand-in for the platform's class com.inet.config.structure.core.license.LicenseEntry (the maker's platform is not served by any registry).
package com.inet.config.structure.core.license;

import com.inet.config.ConfigKeyParser;
import com.inet.config.LicenseInfo;
import com.inet.config.structure.model.LocalizedKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A license as listed in the configuration.
 */
public class LicenseEntry {

    private final LicenseInfo info;

    private final boolean active;

    /**
     * @param info the license
     * @param active if it is the active license
     */
    public LicenseEntry( LicenseInfo info, boolean active ) {
        this.info = info;
        this.active = active;
    }

    /**
     * Reads a license key that is not active.
     *
     * @param licenseKey the license key, not empty
     */
    public LicenseEntry( String licenseKey ) {
        this( new ConfigKeyParser().getLicenseInfo( licenseKey ).getAll().get( 0 ), false );
    }

    /**
     * @return the license key
     */
    public String getLicenseKey() {
        return info.getAttributes().get( "key" );
    }

    /**
     * @return the display name of the license
     */
    public String getDisplayName() {
        return info.getDisplayName();
    }

    /**
     * @return if it is the active license
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @return the attributes of the license, sorted by key
     */
    public List<LocalizedKey> getDetails() {
        List<LocalizedKey> details = new ArrayList<>();
        for( Map.Entry<String, String> entry : new TreeMap<>( info.getAttributes() ).entrySet() ) {
            Object value = entry.getValue();
            if( value instanceof String ) {
                details.add( new LocalizedKey( entry.getKey(), (String)value ) );
            }
        }
        return details;
    }

    /**
     * @return the error message or null
     */
    public String getError() {
        return info.getErrorMessage();
    }
}
