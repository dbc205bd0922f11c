package com.inet.viewer;

/**
 * Interface for Exceptions with a known Error-Code.
 */
public interface ErrorCoded {

    /**
     * Returns the error code this exception has.
     *
     * @return the error code
     */
    public abstract int getErrorCode();
}
