// Stand-in for the platform's class com.inet.drive.api.DriveIOException (the maker's platform is not served by any registry).
package com.inet.drive.api;

/**
 * An entry of the drive can not be read or written.
 */
public class DriveIOException extends RuntimeException {

    /**
     * @param message the description of the error
     */
    public DriveIOException( String message ) {
        super( message );
    }
}
