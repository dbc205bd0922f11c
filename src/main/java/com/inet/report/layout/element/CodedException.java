package com.inet.report.layout.element;

/**
 * Defines an Exception with a specific Error code.
 */
public class CodedException extends Exception {

    /**
     * The error code.
     */
    public int errorCode;

    /**
     * Creates a new Instance
     *
     * @param code the error code
     */
    public CodedException(int code) {
        // No message is passed on, so getMessage() returns null; only the code carries
        // information.
        errorCode = code;
    }
}
