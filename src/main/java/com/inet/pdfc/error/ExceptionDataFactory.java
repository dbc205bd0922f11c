package com.inet.pdfc.error;

import com.inet.annotations.InternalApi;
import com.inet.error.HasErrorCode;
import com.inet.pdfc.generator.InvalidLicenseException;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.annotation.Nonnull;

/**
 * Utility class to convert an exception into ExceptionData object.
 *
 */
@InternalApi
public class ExceptionDataFactory
{

    /**
     * Converts an exception into an ExceptionData object.
     *
     * @param ex the exception. If it is null, null is returned.
     * @return the representing data object, null if the exception is null.
     */
    public static ExceptionData createExceptionData( Throwable ex )
    {
        if( ex == null )
        {
            return null;
        }
        // The code is read from the outermost exception before unwrapping, so a wrapper's code is
        // kept even though the class name and message come from the innermost cause. -1 means no
        // exception in the chain was asked for a code.
        int errorCode = -1;
        if( ex instanceof HasErrorCode )
        {
            errorCode = ( (HasErrorCode)ex ).getErrorCode();
        }

        // use the innermost cause, but stop at a password exception
        while( ex.getCause() != null && ex.getCause() != ex && !( ex instanceof DocumentFactory.PasswordException ) )
        {
            // The check against the exception itself stops an endless loop when a cause names its
            // own throwable. A password exception is kept as it is, even if it has a cause.
            ex = ex.getCause();
        }
        String className = ex.getClass().getName();
        String message = getExceptionMessage( ex );
        String stacktrace = null;
        // no stack trace for an invalid license, all others get one
        if( !( ex instanceof InvalidLicenseException ) )
        {
            StringWriter writer = new StringWriter();
            PrintWriter pw = new PrintWriter( writer );
            ex.printStackTrace( pw );
            stacktrace = writer.toString();
        }
        return new ExceptionData( errorCode, className, message, stacktrace );
    }

    /**
     * the message of an exception can be null. This method try to fill the message with the best available information an
     * pre-convert it to a ready to use string. No other function should work with the throwable object except the
     * creating of a stacktrace for unkown exceptions.
     *
     * @param throwable the exception. Must not be "null".
     * @return a short message string, not "null".
     */
    @Nonnull
    private static final String getExceptionMessage( @Nonnull Throwable throwable )
    {
        String msg = throwable.getMessage();
        try
        {
            // An unchecked exception with no message, or one shorter than 20 characters, gets its
            // top stack frame appended, e.g. "NullPointerException - at a.B.run:42".
            if( ( throwable instanceof RuntimeException || throwable instanceof Error )
                && ( msg == null || msg.length() < 20 ) )
            {
                if( msg == null )
                    msg = throwable.getClass().getSimpleName();
                StackTraceElement[] stackTraceElements = throwable.getStackTrace();
                if( stackTraceElements.length > 0 )
                {
                    StackTraceElement ste = stackTraceElements[0];
                    if( ste != null )
                    {
                        msg += " - at " + ste.getClassName() + "." + ste.getMethodName() + ":" + ste.getLineNumber();
                    }
                }
            } // check the type of the exception for some info about the occurring error
            // Checked exceptions without an error code get a prefix built from the class name,
            // split where a lower case letter meets an upper case one. FileNotFoundException gives
            // "File Not Found: " + msg.
            if( !( throwable instanceof RuntimeException ) && !( throwable instanceof HasErrorCode ) )
            {
                String[] split = throwable.getClass().getSimpleName().split( "(?<=[a-z])(?=[A-Z])" );
                StringBuilder builder = new StringBuilder();
                for( String s : split )
                {
                    if( "Exception".equals( s ) || "Error".equals( s ) )
                    {
                        continue;
                    }
                    // A part that is not split, such as "IOException", loses only its suffix,
                    // giving "IO: " + msg.
                    if( s.endsWith( "Exception" ) )
                    {
                        s = s.substring( 0, s.length() - "Exception".length() );
                    }
                    builder.append( s ).append( ' ' );
                }
                msg = builder.toString().trim() + ": " + msg;
            }
        }
        catch( Throwable t )
        {
            // A failure while building the message leaves msg as it was at that point, so the
            // conversion itself never fails here.
            t.printStackTrace();
        }
        // Reached only when neither branch above set a text, e.g. a checked exception with an
        // error code and no message.
        if( msg == null )
        {
            // at least use the default toString().
            msg = throwable.toString();
        }
        return msg;
    }

}
