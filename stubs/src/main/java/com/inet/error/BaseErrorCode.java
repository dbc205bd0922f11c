// Stand-in for the platform's enum com.inet.error.BaseErrorCode (the maker's platform is not served by any registry).
package com.inet.error;

import java.text.MessageFormat;

/**
 * The error codes of the platform.
 */
public enum BaseErrorCode implements ErrorCode {

    /** The license is missing or not valid. */
    LicenseInvalid( 402, "The license is not valid." ),

    /** The license allows no more clients; the parameters are the license type, the clients, the refused client and the support address. */
    forbidden( 403, "Access denied." ),

    MaxClients( 429, "The {0} license allows no further client: {2} is refused, the clients are {1}. Please contact {3}." );

    private final int code;

    private final String message;

    private BaseErrorCode( int code, String message ) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int getErrorCodeNumber() {
        return code;
    }

    @Override
    public String getMsg( Object... params ) {
        return params == null || params.length == 0 ? message : MessageFormat.format( message, params );
    }
}
