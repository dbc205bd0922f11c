/*
 * Wraps a message and an integer error code in a report exception; withCause attaches a cause at
 * most once and returns the same object, so creating and chaining fit in one throw expression.
 */
package com.inet.report;

/**
 * The exception that the parts of the report engine throw: a {@link ReportException} with an error code
 * that can carry its cause.
 */
public class ReportException2 extends ReportException
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception with an error code.
     * @param message the message
     * @param errorCode the error code
     */
    public ReportException2( String message, int errorCode )
    {
        super( message, errorCode );
    }

    /**
     * Sets the cause of this exception.
     * @param cause the cause
     * @return this exception
     */
    public ReportException2 withCause( Throwable cause )
    {
        // Throwable.initCause throws IllegalStateException when a cause is already set and
        // IllegalArgumentException for self-causation, so these checks make the call a no-op in
        // those cases instead of failing, and a null cause is ignored.
        if( cause != null && getCause() == null && cause != this )
        {
            initCause( cause );
        }
        return this;
    }
}
