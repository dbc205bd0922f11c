package com.inet.report.mail;

/**
 * Which TLS mode is used for SMTP
 */
public enum TlsMode {

    /**
     * No TLS is used
     */
    NONE,

    /**
     * Start TLS protocol for encryption
     */
    STARTTLS,

    /**
     * TLS/SSL encrypts the complete connection
     */
    SSL;

    /**
     * Parse the TLS mode from a String
     *
     * @param value the name of the TLSMode
     * @return the mode in case of success or {@link #NONE} otherwise
     */
    public static TlsMode parse(String value) {
        try {
            // valueOf is case-sensitive, so any other spelling gives NONE; a null value throws
            // NullPointerException, which is not caught here.
            return valueOf(value);
        } catch (IllegalArgumentException e) {
            return TlsMode.NONE;
        }
    }
}
