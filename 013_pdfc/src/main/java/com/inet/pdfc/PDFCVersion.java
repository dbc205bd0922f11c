package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.i18n.Msg;

import java.text.DateFormat;
import java.util.Date;

/**
 * Helper to fetch the product information.
 */
@InternalApi
public class PDFCVersion {

    /**
     * Should be true for technical builds.
     */
    static final boolean IS_TECHNICAL_BUILD = false;

    /**
     * Shows the product version with the release date at end.
     */
    public static final String VERSION = PDFCVersion.VERSION_BASE + " (2024-08-29)";

    /** The product year for copyright */
    public static final int YEAR = 2024;

    /** The base version number without the date */
    public static final String VERSION_BASE = "24.4.339";

    /** Current Date. */
    static final Date CURRENT_DATE = new Date();

    /**
     * Get the version
     *
     * @param appendBeta true if the technical build marker should be appended in technical builds
     * @param appendValidTime true if the valid until date should also be appended in technical builds
     * @return the version
     */
    static String getVersion( boolean appendBeta, boolean appendValidTime ) {
        String versionString = VERSION;
        if( appendBeta ) {
            Date validUntil = getBetaExpirationDate();
            // The marker depends on an expiration date, not on IS_TECHNICAL_BUILD, and
            // appendValidTime has no effect without appendBeta.
            if( validUntil != null ) {
                versionString += " Technical Build";
                if( appendValidTime ) {
                    // The date uses the default locale's short style and fills the
                    // "system.info.validUntil" message.
                    versionString += " (" + Msg.getMsg( "system.info.validUntil", DateFormat.getDateInstance(DateFormat.SHORT).format( validUntil ) ) + ")";
                }
            }
        }
        return versionString;
    }

    /**
     * Returns the date when the beta expires.
     *
     * @return the expiration date or null, if this is no beta
     */
    static Date getBetaExpirationDate() {
        // Null means no technical build, so getVersion returns VERSION unchanged, e.g. "24.4.339
        // (2024-08-29)".
        return null;
    }

}
