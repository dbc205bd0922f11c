package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.i18n.Msg;

import java.text.DateFormat;
import java.util.Date;

/**
 * Gives information about the PDFC license Version and Product
 */
@InternalApi
public class PDFCVersion {

    /**
     * Time at which this class was loaded. Compared with the beta expiry date.
     */
    static final Date buildTime = new Date();


    /**
     * Current year
     */
    public static final int YEAR = 2025;
    /**
     * Current version
     */
    public static final String VERSION_BASE = "24.10.284";


    /**
     * The version of this package with the build-date
     */
    public static final String VERSION = VERSION_BASE + " (" + "2025-01-18" + ")";

     /**
      * Returns the version data and if a beta version, may return the date, the beta is valid until.
      * @param appendBeta if true the beta string will be append, if it is a beta version
      * @param appendValidTime if true the date the beta is valid until will be appended
      * @return the version of this package with the build-date and maybe additional beta version information.
      */
     static String getVersion(boolean appendBeta, boolean appendValidTime) {
         // getBetaExpiry returns null, so both flags have no effect and VERSION is returned
         // unchanged.
         String c = VERSION;
         if (appendBeta) {
             Date betaExpiry = getBetaExpiry();
             if (betaExpiry != null) {
                 c += " Technical Build";
                 if (appendValidTime) {
                     c += " (" + Msg.getMsg("system.info.validUntil", DateFormat.getDateInstance(DateFormat.SHORT).format(betaExpiry)) + ")";
                 }
             }
         }
         return c;
     }

    /**
     * Returns the expiry date of a beta build; this build has none.
     * @return always {@code null}
     */
    static Date getBetaExpiry() {
        // Returning null makes getVersion omit the beta suffix and makes isBetaExpired return
        // false.
        return null;
    }

}
