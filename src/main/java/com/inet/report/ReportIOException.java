package com.inet.report;

import java.io.IOException;

/**
 * A ReportException which is caused by an IOException.
 */
public class ReportIOException extends ReportException2 {

    private static final long serialVersionUID = 8596466660722582679L;

    /**
     * @param cause the IOException 
     */
    public ReportIOException( IOException cause ) {
        // Uses error code 0, takes the IOException's message and attaches the IOException as the
        // cause.
        super( cause.getMessage(), 0 );
        withCause( cause );
    }

    /**
     * @param message required message
     * @param errorCode required error code
     * @param cause required cause
     */
    public ReportIOException( String message, int errorCode, Throwable cause ) {
        super( message, errorCode );
        withCause( cause );
    }
}
