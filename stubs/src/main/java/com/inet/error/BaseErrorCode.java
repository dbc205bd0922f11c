// Stand-in for the platform's enum com.inet.error.BaseErrorCode (the maker's platform is not served by any registry).
package com.inet.error;

/**
 * The error codes of the platform.
 */
public enum BaseErrorCode implements ErrorCode {

    /** The license is missing or not valid. */
    LicenseInvalid( 402, "The license is not valid." );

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
        return message;
    }
}
