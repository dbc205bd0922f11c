package com.inet.viewer;

import java.io.Serializable;

/**
 * The class for all Exceptions in the report engine : wraps the passed Throwable error.
 *
 */

public class ReportException extends RuntimeException implements ErrorCoded, Serializable
{
    private int errorCode;

    /**
     * Internal component name
     */
    String component;

    /**
     * Detail error information
     */
    String detail;

    /**
     * Location (module) of the error
     */
    String location;

    /**
     * Error reference information (usually error code)
     */
    String reference;

    /**
     * Error severity
     */
    int severity;

    /**
     * Error custom text which is put into the Infoline
     */
    String helpText;

    /**
     * the prompts which are required
     */
    private Parameter[] prompts = null;

    private String diagnostic;

    /**
     * variable to check if prompt are required
     */
    private boolean promptRequired = false;

    /**
     * This is the base constructor that all coded constructors delegate to; helpText, diagnostic
     * and the cause are left for the callers to set.
     */
    private ReportException( int errorCode, String message, String component, String detail, String location, String reference, int severity )
    {
        super( message );
        this.errorCode = errorCode;
        this.component = component;
        this.detail = detail;
        this.location = location;
        this.reference = reference;
        this.severity = severity;
    }

    /**
     * @param errorCode errorCode
     * @param message message
     * @param component engine component name
     * @param detail parameters
     * @param location error location
     * @param reference further error information (cross reference)
     * @param severity is the number of the severity value
     * @param helpText custom helptext which may be put into infoline
     */
    public ReportException( int errorCode, String message, String component, String detail, String location,
            String reference, int severity, String helpText )
    {
        // The cast selects the overload taking a String diagnostic. A bare null would match the
        // Throwable overload as well and would not compile.
        this( errorCode, message, component, detail, location, reference, severity, helpText, (String)null );
    }

    /**
     * This Constructor
     *
     * @param errorCode errorCode
     * @param message message
     * @param component the component
     * @param detail parameters
     * @param location the location
     * @param reference the reference
     * @param severity is the number of the severity value
     * @param helpText helpText
     * @param diagnostic diagnostic
     */
    ReportException( int errorCode, String message, String component, String detail, String location, String reference,
                     int severity, String helpText, String diagnostic )
    {
        this( errorCode, message, component, detail, location, reference, severity );
        this.helpText = helpText;
        this.diagnostic = diagnostic;
    }

    /**
     * @param errorCode errorCode
     * @param message message
     * @param component the component
     * @param detail parameters
     * @param location the location
     * @param reference the reference
     * @param severity is the number of the severity value
     * @param throwable - the exception
     */
    public ReportException( int errorCode, String message, String component, String detail, String location,
            String reference, int severity, Throwable throwable )
    {
        this( errorCode, message, component, detail, location, reference, severity );
        // initCause may be called only once. The delegated constructor uses super( message ), so
        // the cause is still unset here.
        initCause( throwable );
    }

    /**
     * @param errorCode errorCode
     * @param message message
     * @param component engine component name
     * @param detail parameters
     * @param location error location
     * @param reference further error information (cross reference)
     * @param severity is the number of the severity value
     * @param helpText custom helptext which may be put into infoline
     * @param throwable - the originally thrown exception
     */
    public ReportException( int errorCode, String message, String component, String detail, String location,
            String reference, int severity, String helpText, Throwable throwable )
    {
        this( errorCode, message, component, detail, location, reference, severity, helpText, throwable, null );
    }

    /**
     * @param errorCode errorCode
     * @param message message
     * @param component engine component name
     * @param detail parameters
     * @param location error location
     * @param reference further error information (cross reference)
     * @param severity is the number of the severity value
     * @param helpText custom helptext which may be put into infoline
     * @param throwable - the originally thrown exception
     * @param diagnostic diagnostic
     */
    public ReportException( int errorCode, String message, String component, String detail, String location, String reference,
                            int severity, String helpText, Throwable throwable, String diagnostic )
    {
        this( errorCode, message, component, detail, location, reference, severity, throwable );
        // helpText is handed to Log2.logHelpText together with detail.
        Log2.logHelpText( helpText, detail );
        this.helpText = helpText;
        this.diagnostic = diagnostic;
    }

    /**
     * The constructor with a message
     *
     * @param message the desired message
     */
    public ReportException( String message )
    {
        super( message );
    }

    /**
     * @param message message
     * @param throwable throwable
     */
    public ReportException( String message, Throwable throwable )
    {
        super( message, throwable );
    }

    /**
     * Wraps the Exception as ReportException if it is not already.
     *
     * @param t the ReportException to be thrown
     * @return the ReportException
     */
    public static ReportException wrap( Throwable t )
    {
        // An existing ReportException is returned as is, not copied; anything else gets a message
        // from describeError and becomes the cause.
        if( t instanceof ReportException )
        {
            return (ReportException)t;
        }
        return new ReportException( describeError( t ), t );
    }

    /**
     * Wraps the Exception as ReportException if it is not already. The message is added when an exception is created.
     *
     * @param message the message for the exception
     * @param e the Throwable to wrap
     * @return a new exception created with the message and the given throwable
     */
    public static ReportException wrapWithMessage( String message, Throwable e )
    {
        if( e instanceof ReportException )
        {
            ReportException reportException = (ReportException)e;
            // Code, component, detail, location, reference, severity and helpText are copied. The
            // new message is put on its own line before the old one, e.g. "Loading failed"
            // followed by a newline and the old message.
            return new ReportException( reportException.errorCode, message + "\n" + reportException.getMessage(),
                                        reportException.component, reportException.detail, reportException.location,
                                        reportException.reference, reportException.severity, reportException.helpText );
        }
        return new ReportException( message, e );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * @param t the Exception
     * @return the message from the throwable and creates the error message or creates a fitting error message
     */
    public static String describeError( Throwable t )
    {
        String message = t.getLocalizedMessage();
        // resolve only no real message
        if( message != null && message.length() >= 20 && message.indexOf( ' ' ) >= 0 )
        {
            return message;
        }
        String className = t.getClass().getName();
        String name = className.substring( className.lastIndexOf( '.' ) + 1 );
        // A ReportException, or any class with that simple name, yields its message or an empty
        // string.
        if( t instanceof ReportException || name.equals( "ReportException" ) )
        {
            if( message == null )
            {
                message = "";
            }
            return message;
        }
        StringBuilder ret = new StringBuilder();
        // The simple class name is split where a lowercase letter meets an uppercase one, and an
        // "Exception" part is dropped unless it comes first. For example, NullPointerException
        // with no message gives "Null Pointer", and with message "x" it gives "Null Pointer: x".
        // IOException has no such boundary, so with "disk full" it gives "IOException: disk full".
        for( String s : name.split( "(?<=[a-z])(?=[A-Z])" ) )
        {
            if( s.equals( "Exception" ) && ret.length() > 0 )
            {
                continue;
            }
            if( ret.length() > 0 )
            {
                ret.append( " " );
            }
            ret.append( s );
        }
        if( message != null )
        {
            ret.append( ": " ).append( message );
        }
        return ret.toString();
    }

    /**
     * @param parameters prompts array
     */
    public ReportException( Parameter[] parameters )
    {
        // This marks the exception as a prompt request with the fixed message "NeedsPrompts".
        super( "NeedsPrompts" );
        setPrompts( parameters );
        setPromptRequired( true );
        Log2.debug( "Creating Viewer Exception - PROMPTS!" );
    }

    /**
     * Sets the prompts to the Parameters
     *
     * @param prompts the prompts as parameter array
     */
    public void setPrompts( Parameter[] prompts )
    {
        this.prompts = prompts;
    }

    /**
     * Getter for prompts
     *
     * @return Parameter[]
     */
    public Parameter[] getPrompts()
    {
        return prompts;
    }

    /**
     * Sets the prompt variable to prompt or not
     *
     * @param promptRequired the variable with true or false
     */
    public void setPromptRequired( boolean promptRequired )
    {
        this.promptRequired = promptRequired;
    }

    /**
     * Getter for variable prompts
     *
     * @return boolean
     */
    public boolean isPromptRequired()
    {
        return promptRequired;
    }

    /**
     * @return getter for the diagnostic variable
     */
    String getDiagnostic()
    {
        return diagnostic;
    }
}
