package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.shared.utils.Version;

import java.util.Date;

/**
 * Version
 *
 */
@InternalApi
public class PDFCVersion {

    /**
     * Date and time at which this class was loaded
     */
    static final Date         CURRENT_DATE = new Date();
    /**
     * Release year
     */
    public final static int YEAR = 2026;

    /**
     * Product version
     */
    public static final String VERSION_BASE = "26.4.321";

    /**
     * Product version
     */
    public static final String          VERSION      = VERSION_BASE + " (2026-08-07)";

    /**
     * Returns VERSION unchanged for non-dev callers; only dev builds get the technical build
     * suffix.
     */
    static String getVersion(boolean dev) {
        String jarVersion = VERSION;
        if (dev) {
            // The suffix goes after the bracketed part, so VERSION_BASE stays the leading text.
            jarVersion = jarVersion + Version.getTechnicalBuildSuffix();
        }
        return jarVersion;
    }
}
