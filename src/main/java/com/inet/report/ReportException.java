package com.inet.report;

/**
 * Exception of the report engine, with an error code.
 */
public class ReportException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * The error code, 0 if none.
     */
    int errorCode;

    /**
     * Creates an exception without error code.
     * @param message the message
     */
    public ReportException( String message )
    {
        super( message );
    }

    /**
     * Creates an exception with an error code.
     * @param message the message
     * @param errorCode the error code
     */
    public ReportException( String message, int errorCode )
    {
        super( message );
        this.errorCode = errorCode;
    }

    /**
     * Returns the error code.
     * @return the error code, 0 if none
     */
    public int getErrorCode()
    {
        return errorCode;
    }
}
