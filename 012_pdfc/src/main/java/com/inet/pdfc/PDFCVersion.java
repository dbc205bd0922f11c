package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.i18n.Msg;

import java.text.DateFormat;
import java.util.Date;

@InternalApi
public class PDFCVersion {
    static final boolean IS_TECHNICAL_BUILD = false;

    static final Date CURRENT_DATE = new Date();

    public static final String VERSION_BASE = "24.10.284";

    /**
     * The calendar year when the artifact was compiled.
     */
    public static final int YEAR = 2025;

    public static final String VERSION;

    static {
        // %02d pads month and day to two digits, so 1 becomes 01.
        VERSION = VERSION_BASE + (" (" + String.format("%d-%02d-%02d", 2025, 1, 18) + ')');
    }

    static String getVersion(boolean showTechnicalBuild, boolean resolveExpirationDate) {
        String version = VERSION;

        if (showTechnicalBuild) {
            Date date = getBetaExpirationDate();
            // getBetaExpirationDate always returns null here, so the technical build suffix is
            // never appended and both flags have no effect.
            if (date != null) {
                version += " Technical Build";
                if (resolveExpirationDate) {
                    // The expiration date uses the default locale's short style inside the
                    // localized message.
                    version += " (" + Msg.getMsg("system.info.validUntil", DateFormat.getDateInstance(DateFormat.SHORT).format(date)) + ')';
                }
            }
        }
        return version;
    }

    /**
     * Returns the expiration date of a technical build. If the binary is
     * not from a technical build this will return null.
     *
     * @return the expiration date, or null
     */
    static Date getBetaExpirationDate() {
        return null;
    }
}
