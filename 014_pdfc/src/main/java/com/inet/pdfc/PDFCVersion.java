package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.i18n.Msg;

import java.text.DateFormat;
import java.util.Date;

/**
 * Version
 *
 */
@InternalApi
public class PDFCVersion {

    /**
     * A beta version it is a technical build which should expire after {@link #getBetaExpirationDate()}.
     */
    static final boolean IS_TECHNICAL_BUILD = false;

    /**
     * The date at which this class was loaded
     */
    static final Date CURRENT_DATE = new Date();

    /**
     * Version of pdfcompare. The version shows the date the release was build.
     */
    public static final String VERSION = "23.4.218 (2023-04-26)";

    /**
     * The year, 4 digits
     */
    public static final int YEAR = 2023;

    /**
     * The version without the build date.
     */
    public static final String VERSION_BASE = "23.4.218";

    /**
     * @param addBetaVersion add more detailed information for beta releases false if not available
     * @param showValidUntil false to hide the expiration date.
     * @return version of pdfcompare
     */
    static String getVersion(boolean addBetaVersion, boolean showValidUntil) {
        String version = VERSION;
        if (addBetaVersion) {
            Date betaExpiration = getBetaExpirationDate();
            // A null expiration date marks a regular release, so no "Technical Build" suffix is
            // added. With the null returned below, the result is always VERSION unchanged.
            if (betaExpiration != null) {
                version += " Technical Build";
                if (showValidUntil) {
                    // The expiry date uses the default locale's short date style and is passed as
                    // the argument of the localized "validUntil" message.
                    version += " (" + Msg.getMsg("system.info.validUntil", DateFormat.getDateInstance(DateFormat.SHORT).format(betaExpiration)) + ')';
                }
            }
        }
        return version;
    }

    /**
     * The expiration date for beta versions.
     *
     * @return the date or null
     */
    static Date getBetaExpirationDate() {
        // Null means no expiration; getVersion then adds no beta details.
        return null;
    }
}
