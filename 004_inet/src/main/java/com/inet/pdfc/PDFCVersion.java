package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.shared.utils.Version;

import java.util.Date;

/**
 * This class contains the actual version number of the plugin.
 */
@InternalApi
public class PDFCVersion {

    /**
     * Date when this class was loaded
     */
    static final Date CURRENT_DATE = new Date();

    /**
     * The current year
     */
    public static final int YEAR = 2026;

    /**
     * The base version number.
     */
    public static final String VERSION_BASE = "26.10.216";

    /**
     * The current version number.
     */
    public static final String VERSION = VERSION_BASE + " (2026-10-15)";

    /**
     * Gets the version string.
     *
     * @param withSuffix if <code>true</code> then the suffix is attached to the version string
     * @return if a suffix was wanted also the suffix is added to the version string, else only the correct version string is returned
     */
    static String getVersion( boolean withSuffix ) {
        // The result starts with the full dated version string, never only VERSION_BASE.
        String version = VERSION;
        if( withSuffix ) {
            // The technical build suffix goes after the dated version, so the date in parentheses
            // stays between the base number and the suffix.
            version += Version.getTechnicalBuildSuffix();
        }
        return version;
    }
}
