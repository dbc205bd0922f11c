package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.i18n.Msg;

import java.text.DateFormat;
import java.util.Date;

/**
 * Version information
 *
 */
@InternalApi
public class PDFCVersion {

    static final boolean IS_TECHNICAL_BUILD = false;

    /**
     * Captured once when the class is initialized, not on each access.
     */
    static final Date CURRENT_DATE = new Date();

    /**
     * The year of the release.
     */
    public static final int YEAR = 2023;

    /**
     * The classic version of this release.
     */
    public static final String VERSION_BASE = "23.10.235";

    /**
     * The version of this release together with its date.
     */
    public static final String VERSION = "23.10.235 (2023-11-17)";

    /**
     * Get the current version.
     *
     * @param appendBeta true to append the beta information to the version information, if necessary
     * @param appendValidTime true to append valid date
     * @return version
     */
    static String getVersion( boolean appendBeta, boolean appendValidTime ) {
        String version = VERSION;
        if( appendBeta ) {
            Date expiration = getBetaExpirationDate();
            if( expiration != null ) {
                version += " Technical Build";
                if( appendValidTime ) {
                    // Formatted in the default locale's short date style, so the text varies
                    // between systems.
                    version += " (" + Msg.getMsg( "system.info.validUntil", DateFormat.getDateInstance( DateFormat.SHORT ).format( expiration ) )
                        + ")";
                }
            }
        }
        return version;
    }

    /**
     * Get the expiration date of a technical build.
     *
     * @return the expiration date, or null if this build does not expire
     */
    static Date getBetaExpirationDate() {
        // This build never expires, so getVersion never appends the Technical Build suffix and
        // returns VERSION unchanged.
        return null;
    }
}
