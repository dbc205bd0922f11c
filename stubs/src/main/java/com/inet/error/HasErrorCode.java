// Stand-in for the platform's interface com.inet.error.HasErrorCode (the maker's platform is not served by any registry).
package com.inet.error;

/**
 * An exception or data with an error code number.
 */
public interface HasErrorCode {

    /**
     * @return the error code number
     */
    int getErrorCode();
}
