package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.shared.utils.Version;

import java.util.Date;

/**
 * The server version.
 */
@InternalApi
public class PDFCVersion {

    /**
     * Date at which this class was loaded.
     */
    static final Date CURRENT_DATE = new Date();

    /**
     * Year of the version.
     */
    public static final int YEAR = 2026;
    
    /**
     * Numeric version representation.
     */
    public static final String VERSION_BASE = "25.10.314";
    
    /**
     * The plain version of the server.
     */
    public static final String VERSION = "25.10.314 (2026-01-25)";
    
    /**
     * The version of this server with build date.
     *
     * @param appendBeta if true then the technical build suffix is appended to the version
     * @return the version of this server with build date
     * @see Version#getTechnicalBuildSuffix()
     */
    static String getVersion( boolean appendBeta ) {
        // Starts from VERSION, which already carries the build date, so both branches return a
        // string that includes it.
        String version = VERSION;
        if( appendBeta ) {
            // The suffix is appended after the bracketed date; this builds a new string and leaves
            // the VERSION constant unchanged.
            version += Version.getTechnicalBuildSuffix();
        }
        return version;
    }
}
