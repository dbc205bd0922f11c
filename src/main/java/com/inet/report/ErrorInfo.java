package com.inet.report;

import java.io.Serializable;

/**
 * Holds an error with its cause, index and message.
 */
public class ErrorInfo implements Serializable {

    private final String message;

    private final Throwable cause;

    private final int index;

    /**
     * Create a new ErrorInfo.
     *
     * @param cause the cause
     * @param index the index
     * @param message the message
     */
    ErrorInfo( Throwable cause, int index, String message ) {
        // All three fields are final and are set only here, so an instance never changes after
        // construction.
        this.cause = cause;
        this.index = index;
        this.message = message;
    }

    /**
     * @return Returns the message of the error.
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return Returns the Throwable instance, which has caused the error.
     */
    public Throwable getCause() {
        return cause;
    }

    /**
     * @return the index of the error.
     */
    public int getIndex() {
        return index;
    }
}
