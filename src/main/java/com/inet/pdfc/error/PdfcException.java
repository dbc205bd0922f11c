/*
 * An exception whose message and number both come from an ErrorCode. The static create methods
 * build one either from a code and its message parameters or from any throwable. findCause picks
 * the cause out of the parameters, so callers need not pass it separately.
 */
package com.inet.pdfc.error;

import com.inet.annotations.PublicApi;
import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;

/**
 * An exception of the comparison with an {@link ErrorCode} that gives its number and its message.
 */
@PublicApi
public class PdfcException extends Exception implements HasErrorCode {

    private final ErrorCode errorCode;

    /**
     * Create a new exception.
     * @param errorCode the error code, gives the message
     * @param params the parameters of the message; the first {@link Throwable} among them becomes the cause
     */
    protected PdfcException( ErrorCode errorCode, Object... params ) {
        // The cause has to be found before the Exception constructor runs. For example,
        // create(code, "a.pdf", ioEx) gets ioEx as its cause, while both parameters still go into
        // the message.
        super( errorCode.getMsg( params ), findCause( params ) );
        this.errorCode = errorCode;
    }

    /**
     * Returns the first throwable of the parameters.
     * @param params the parameters
     * @return the throwable or null
     */
    private static Throwable findCause( Object[] params ) {
        if( params != null ) {
            for( Object param : params ) {
                // Only the first throwable counts; any later one is used only as a message
                // parameter.
                if( param instanceof Throwable ) {
                    return (Throwable)param;
                }
            }
        }
        return null;
    }

    /**
     * Create an exception for the error code.
     * @param errorCode the error code
     * @param params the parameters of the message; a {@link Throwable} among them becomes the cause
     * @return the new exception
     */
    public static PdfcException create( ErrorCode errorCode, Object... params ) {
        return new PdfcException( errorCode, params );
    }

    /**
     * Returns the throwable as PdfcException: itself if it is one, else a {@link PdfcErrorCode#generalError} with it as cause.
     * @param throwable the throwable
     * @return the exception
     */
    public static PdfcException create( Throwable throwable ) {
        if( throwable instanceof PdfcException ) {
            // An existing PdfcException is returned as it is, so its code is never replaced by
            // generalError.
            return (PdfcException)throwable;
        }
        return new PdfcException( PdfcErrorCode.generalError, throwable );
    }

    @Override
    public int getErrorCode() {
        return errorCode.getErrorCodeNumber();
    }
}
