package com.inet.report;

import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;
import com.inet.report.permission.AccessCheckedReport;
import com.inet.report.permission.AccessDeniedException;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A helper class that wraps exceptions and assigns error codes.
 */
public class ReportExceptions {
    
    /**
     * Matches a message containing one to seven digits in square brackets. Seven digits always fit
     * into an int for parseInt, and (?s) lets the trailing text span line breaks.
     */
    private static Pattern errorCodePattern = Pattern.compile( "(?s)\\[(\\d{1,7})\\].*" );
    
    private static final int[] knownErrorCodes = new int[]{ErrorCode.ClientNotAllowedToConnect.getCode(), ErrorCode.repositoryDisabled.getCode(),
            ErrorCode.remoteInterfaceDisabled.getCode(), ErrorCode.forbidden.getCode(), ErrorCode.remoteInterfaceOutdatedBrowser.getCode()};

    static {
        // Sorted once at class load because isKnownError looks codes up with a binary search,
        // which needs ascending order.
        Arrays.sort( knownErrorCodes );
    }

    /**
     * Creates a new ReportException2. The errorcode is derived from the {@link ErrorCode}. The values in the parameter array
     * are used as inlets for the translation. 
     * 
     * @param errorCode the ErrorCode 
     * @param inlets the values for inlets of the translation. The array can be empty.
     * 
     * @return the created ReportException2.
     */
    public static ReportException2 create( ErrorCode errorCode, Object... inlets ) {
        String message = formatMessage( errorCode, inlets );
        int code = errorCode.getCode();
        return new ReportException2( message, code );
    }

    /**
     * Formats the errorCode with the inlets.
     * 
     * @param errorCode the ErrorCode 
     * @param inlets the values for inlets of the translation. The array can be empty.
     * @return the message 
     */
    public static String formatMessage( ErrorCode errorCode, Object... inlets ) {
        return Messages.getMsg( errorCode.name(), inlets );
    }

    /**
     * Creates a new out of memory ReportException2
     * 
     * @param message a internal message
     * @param cause the OOM
     * @return the created ReportException2
     */
    public static ReportException2 outOfMemory( String message, Throwable cause ) {
        Runtime rt = Runtime.getRuntime();
        // Requests a garbage collection first, so the reported total and free memory leave out as
        // much uncollected garbage as possible.
        rt.gc();
        return ReportExceptions.create( ErrorCode.outOfMemory, String.valueOf( rt.totalMemory() ), String.valueOf( rt.freeMemory() ), message ).withCause(
                cause );
    }

    /**
     * Wraps an exception with a wanted ErrorCode. If the exception is from type AccessDeniedException a ReportException2 from
     * type AccessCheckedReport will be created.
     * 
     * @param cause the exception
     * @param errorCode the wanted ErrorCode
     * @param inlets inlets for the translation.
     * @return the created ReportException2
     */
    public static ReportException2 wrapWith( Throwable cause, ErrorCode errorCode, Object... inlets ) {
        if( cause instanceof AccessDeniedException ) {
            return new AccessCheckedReport( ( (AccessDeniedException)cause ) );
        }
        // AccessCheckedReport is a ReportException2, so it has to be tested before the general
        // ReportException2 branch. Otherwise it would get a new wrapper layer.
        if( cause instanceof AccessCheckedReport ) {
            return (ReportException2)cause;
        }
        if( cause instanceof ReportException2 ) {
            int errCode = ( (ReportException2)cause ).getErrorCode();
            // A cause with error code -601 is always passed through unchanged.
            if( errCode == -601 ) {
                return (ReportException2)cause;
            }
            ReportException2 wrapper = new ReportException2( cause.getMessage(), errCode );
            StackTraceElement[] st_wrapper = wrapper.getStackTrace();
            StackTraceElement[] st_cause = cause.getStackTrace();
            if( st_cause != null && st_cause.length > 0 && st_wrapper != null && st_wrapper.length > 0 ) {
                // Walks both stack traces from the outermost frame inwards while the frames match.
                // The remaining w_index marks the innermost wrapper frame that the cause does not
                // share.
                int c_index = st_cause.length - 1;
                int w_index = st_wrapper.length - 1;
                while( c_index >= 0 && w_index >= 0 && st_cause[c_index].equals( st_wrapper[w_index] ) ) {
                    c_index--;
                    w_index--;
                }
                // the wrapped exception is maybe the creator itself
                if( w_index <= 2 || st_wrapper.length - w_index > 10 ) {
                    // At most three unshared wrapper frames, or ten or more shared frames, such as
                    // 10 of 20 frames, return the cause itself instead of adding a layer.
                    return (ReportException2)cause;
                }
            }
            // The new layer keeps the cause's message and code and adds the stack of the current
            // wrap call.
            wrapper.initCause( cause );
            return wrapper;
        }
        if( cause instanceof OutOfMemoryError ) {
            return ReportExceptions.outOfMemory( "unknown", cause );
        }
        if( cause instanceof InterruptedException ) {
            return ReportExceptions.create( ErrorCode.Interrupted ).withCause( cause );
        }
        if( cause instanceof SQLException ) {
            SQLException sqlException = (SQLException)cause;
            return ReportExceptions.create( ErrorCode.SqlError, cause.getLocalizedMessage(), sqlException.getSQLState(),
                    String.valueOf( sqlException.getErrorCode() ) ).withCause( cause );
        }

        if( cause instanceof ReportRuntimeException ) {
            // Every ReportRuntimeException is reported as noActiveRepository, whatever its
            // message.
            return ReportExceptions.create( ErrorCode.noActiveRepository );
        }
        String causeMessage = cause != null ? cause.getMessage() : null;
        // Only for the generic wrapException code, a bracketed known code in the message becomes
        // the error code. "[1234] Disk full" gives code 1234 and message "Disk full".
        if( causeMessage != null && errorCode == ErrorCode.wrapException ) {
            ErrorCode code = errorCodeOf( causeMessage );
            if( code != null ) {
                String message = causeMessage.substring( causeMessage.indexOf( ']' ) + 1 ).trim();
                return new ReportException2( message, code.getCode() ).withCause( cause );
            }
        }
        return ReportExceptions.create( errorCode, inlets ).withCause( cause );
    }

    /**
     * Wraps an other exception into a ReportException2
     * 
     * @param cause The cause
     * @return the generated ReportException
     */
    public static ReportException2 wrap( Throwable cause ) {
        // The cause must not be null, because its class name and message become the inlets.
        return wrapWith( cause, ErrorCode.wrapException, cause.getClass().getName(), cause.getMessage() );
    }

    /**
     * Returns null if the message does not start with a bracketed number, or if ErrorCode.fromCode
     * knows none for it.
     */
    private static ErrorCode errorCodeOf( String causeMessage ) {
        Matcher matcher = errorCodePattern.matcher( causeMessage );
        if( matcher.matches() ) {
            // the message starts with the error code in square brackets
            return ErrorCode.fromCode( Integer.parseInt( matcher.group( 1 ) ) );
        }
        return null;
    }

    /**
     * This methods checks if an error is from an known type. 
     *
     * @param e The Exception to check.
     * @return true if it is from a known error, otherwise false.
     */
    public static boolean isKnownError( Throwable e ) {
        // Only ReportException2 instances whose code is in the sorted list count as known.
        return e instanceof ReportException2 && Arrays.binarySearch( knownErrorCodes, ( (ReportException2)e ).getErrorCode() ) >= 0;
    }
}
