package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.i18n.Msg;

import java.text.DateFormat;
import java.util.Date;

/**
 * Version and build information for PDFC.
 */
@InternalApi
public class PDFCVersion {

    /**
     * Is this a technical preview build
     */
    static final boolean IS_TECHNICAL_BUILD = false;

    /**
     * the date when this class was loaded
     */
    static final Date CURRENT_DATE = new Date();

    /**
     * The year, the product was released
     */
    public static final int YEAR = 2024;

    /**
     * The version with the build numbers.
     */
    public static final String VERSION_BASE = "24.10.176";

    /**
     * The version with the build numbers and the release date.
     */
    public static final String VERSION = "24.10.176 (2024-10-02)";

    /**
     * Get the version text, optionally with a technical build note.
     * 
     * @param appendBeta if false no append of beta note
     * @param appendValidTime if true the expiration date is appended to the beta note
     * @return return the version
     */
    static String getVersion( boolean appendBeta, boolean appendValidTime )
    {
        String version = VERSION;
        if( appendBeta )
        {
            Date expirationDate = getBetaExpirationDate();
            // The Technical Build note depends on the expiration date, not only on appendBeta.
            // While getBetaExpirationDate returns null, the result is always VERSION unchanged.
            if( expirationDate != null )
            {
                version += " Technical Build";
                if( appendValidTime )
                {
                    // The date uses the default locale's short format, so the text differs between
                    // systems and should not be parsed.
                    version += " (" + Msg.getMsg( "system.info.validUntil",
                                                  DateFormat.getDateInstance( DateFormat.SHORT ).format( expirationDate ) )
                        + ")";
                }
            }
        }

        return version;
    }

    /**
     * Get the date when the current beta product is hard invalid.
     *
     * @return the date of hard invalid, or null if it's not a beta product
     */
    static Date getBetaExpirationDate()
    {
        // Null marks a non-beta build, and getVersion then adds no note.
        return null; // not a beta
    }

}
