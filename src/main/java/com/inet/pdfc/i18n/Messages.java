/*
 * Resolves message keys to localized text from the com.inet.pdfc.i18n.LanguageResources bundle and
 * formats them with MessageFormat. The public string constants are the keys that callers pass to
 * the getMsg overloads. getMsg never throws: a missing bundle, a missing key or a format failure
 * each produce a '$'-wrapped fallback text instead. describeException separately turns the root
 * cause of a throwable into a short readable label.
 */
package com.inet.pdfc.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    // -- Console Tool --------------------
    public static final String ConsoleTool_Help       = "ConsoleTool.Help";
    public static final String CONSOLE_TOOL_HELP_COMMAND     = "ConsoleTool.Help.Command";
    public static final String CONSOLE_TOOL_HELP_NET_COMMAND = "ConsoleTool.Help.NET.Command";

    // -- Error Messages --------------------
    public static final String ERROR_DOES_NOT_EXIST               = "Error.DoesNotExist";
    public static final String ERROR_CANNOT_READ               = "Error.CannotRead";
    public static final String ERROR_NOT_DIRECTORY                 = "Error.NotDiretory";
    public static final String ERROR_NAME_IS_NULL        = "Error.NameIsNull";
    public static final String ERROR_CONTENT_IS_NULL         = "Error.ContentIsNull";
    public static final String ERROR_IS_DIRECTORY          = "Error.IsDiretory";
    public static final String ERROR_PARAMETERS_MUST_BE_EQUAL_TYPES     = "Error.ParametersMustBeEqualTypes";

    public static final String ERROR_NO_CORRESPONDING_FILE_FOUND        = "Error.NoCorrespondingFileFound";

    public static final String STATUS_SCANNING                      = "Status.Scanning";
    public static final String STATUS_FINISHED                      = "Status.finished";
    public static final String STATUS_NO_DIFFERENCES_FOUND                      = "Status.NoDifferencesFound";
    public static final String STATUS_DIFFERENCES_FOUND                      = "Status.DifferencesFound";
    public static final String STATUS_MORE_DIFFERENCES                      = "Status.MoreDifferences";
    
    public static final String ERROR_PROBLEMS_READING_FILE                 = "Error.ProblemsReadingFile";

    public static final String ERROR_MAY_NOT_BE_PDF       = "Error.MayNotBePDF";

    // -- Modules --------------------    
 	public static final String MODULE_IMAGE_DIFF_IMAGE_MISSING_IN_NEW = "module.image.diff.ImageMissingInNew";
 	public static final String MODULE_IMAGE_DIFF_NEW_IMAGE = "module.image.diff.NewImage";
 	public static final String MODULE_IMAGE_DIFF_WRONG_IMAGE_SIZE	 = "module.image.diff.WrongImageSize";
 	
 	public static final String MODULE_LINES_DIFF_MISSING_LINE_IN_NEW	 = "module.lines.diff.missingLineInNew";
 	public static final String MODULE_LINES_DIFF_NEW_LINE	= "module.lines.diff.newLine";
 	public static final String MODULE_LINES_DIFF_MISSING_CURVE_IN_NEW	 = "module.lines.diff.missingCurveInNew";
 	public static final String MODULE_LINES_DIFF_NEW_CURVE= "module.lines.diff.newCurve";

    

    public static final String STATUS_RESULT_SUMMARY = "Status.ResultSummary";
    public static final String STATUS_RESULT_SUMMARY_H1 = "Status.ResultSummaryH1";
    public static final String STATUS_RESULT_SUMMARY_H2 = "Status.ResultSummaryH2";
    public static final String STATUS_RESULT_SUMMARY_REMOVED = "Status.ResultSummaryRemoved";
    public static final String STATUS_RESULT_SUMMARY_ADDED = "Status.ResultSummaryAdded";

    // -- License --------------------
    public static final String LICENSE_REQUESTING_TRIAL = "License.RequestingTrial";
    public static final String LICENSE_IS_TRIAL = "License.IsTrial";
    public static final String LICENSE_TRIAL_RUNNING = "License.TrialRunning";
    public static final String LICENSE_EXPIRED = "License.Expired";
    public static final String LICENSE_BETA_EXPIRED = "License.BetaExpired";
    public static final String LICENSE_NO_CONN = "License.NoConn";
    public static final String LICENSE_NO_CONN_CONSOLE = "License.NoConnConsole";
    public static final String LICENSE_ACTIVATION_KEY = "License.ActivationKey";
    public static final String LICENSE_UID = "License.UID";
    public static final String LICENSE_VALID = "License.Valid";
    public static final String LICENSE_INVALID = "License.Invalid";
    public static final String LICENSE_LICENSE_KEY_INVALID = "License.LicenseKeyInvalid";
    public static final String LICENSE_ACTIVATION_KEY_INVALID = "License.ActivationKeyInvalid";
    public static final String LICENSE_ACTIVATED = "License.Activated";
    public static final String LICENSE_NOT_SERVER = "License.NotServer";
    public static final String LICENSE_FAILED_TO_WRITE = "License.FailedToWrite";

    public static final String CONSOLE_SUMMARY_OUTPUT_FOLDER = "Console.SummaryOutputFolder";
    

    /**
     * null-safe get of the resource bundle
     * @return the {@link ResourceBundle} - may be null.
     */
    private static ResourceBundle getResourceBundle() {
        // The bundle is looked up again on every getMsg call. If it is missing, null is returned
        // instead of an exception.
        ResourceBundle bundle = null;
        try {
            bundle = ResourceBundle.getBundle("com.inet.pdfc.i18n.LanguageResources" );
        } catch (MissingResourceException e) {
            // ignore
        }
        return bundle;
    }


    /**
     * Search msg in the resource bundle
     * @param pMsg Key of Message
     * @return Message or the Key enclosed in '$' if not found in resource
     */
    public static String getMsg( String pMsg ) {
        String msg;

        try {
            // A null bundle throws a NullPointerException here. That exception is caught together
            // with a missing key, so both cases give the key between dollar signs, e.g.
            // "$Error.CannotRead$".
            msg = getResourceBundle().getString( pMsg );
        } catch( Throwable e1 ) {
            msg = "$"+pMsg+"$";
        }

        return msg;
    }

    /**
     * Search and format msg
     * @param pMsg Key of Message
     * @param pParam Parameter of Message
     * @return Formatted Message or the Key if not found in resource
     */
    public static String getMsg( String pMsg, Object ... pParam ) {
        String msg;

        try {
            msg = getResourceBundle().getString( pMsg );
        } catch( Throwable e1 ) {
            StringBuffer str = new StringBuffer();
            str.append( pMsg );
            str.append( '(' );
            for( int i = 0; i < pParam.length; i++ ) {
                if( i > 0 )
                    str.append( ',' );
                str.append( '{' );
                str.append( i );
                str.append( '}' );
            }
            str.append( ')' );
            msg = "$" + MessageFormat.format( str.toString(), pParam ) + "$";
        }
        try {
            // Runs for both the bundle text and the fallback text. The fallback text is therefore
            // formatted a second time, and braces inside a parameter value can make this step
            // fail.
            return MessageFormat.format( msg, pParam );
        } catch( Throwable e1 ) {
            // When formatting fails, for example because of a malformed pattern, the result is "$"
            // + the exception text + "_" + the key + the raw parameters in parentheses + "$". This
            // way the key and the arguments are still visible.
            StringBuffer str = new StringBuffer();
            str.append( '$' ).append( e1.toString() ).append( '_' ).append( pMsg ).append( '(' );
            for( int i = 0; i < pParam.length; i++ ) {
                if( i > 0 )
                    str.append( ',' );
                str.append( pParam[i] );
            }
            str.append( ')' ).append( '$' );
            msg = str.toString();

        }

        return msg;
    }

    /**
     * add one parameter as array to the method {@link #getMsg(String, Object[])}
     * @param pMsg Key of Message
     * @param pParam Parameter of Message
     * @return Formatted Message or the Key if not found in resource
     */
    public static String getMsg( String pMsg, Object pParam ) {
        // Wrapping the value in an explicit array keeps an array argument as one single parameter.
        // Without it, the value could be spread as varargs.
        return getMsg( pMsg, new Object[] { pParam } );
    }

    /**
     * Describes/displays an Exception/Throwable. It shows the exception type without the package and formtted to a more human readable format.
     * @param throwable the exception to display, may be null
     * @return the nice short text
     */
    public static String describeException( Throwable throwable ) {
        // A null throwable gives the fixed text "<unknown>" rather than an exception.
        if( throwable == null ) {
            return "<unknown>";
        }
        Throwable exception = throwable;
        // Follows getCause to the innermost throwable. The loop stops at a throwable whose cause
        // is itself, so such a self-reference cannot loop forever.
        for( ; exception.getCause() != null && exception.getCause() != exception; exception = exception.getCause() ) {
            // search the root
        }
        String shortName = exception.getClass().getSimpleName();
        String shownName = shortName;
        // Drops a trailing "Exception" so that only the descriptive part is split, e.g.
        // "FileNotFoundException" becomes "FileNotFound".
        if( shownName.endsWith( "Exception" ) ) {
            shownName = shownName.substring( 0, shownName.length() - "Exception".length() );
        }
        StringBuilder b = new StringBuilder();
        int upper = 0;
        for( int i = 0; i < shownName.length(); i++ ) {
            char c = shownName.charAt( i );
            // split only in the middle and not for TLAs
            if( i > 0 && i < shownName.length() - 1 && Character.isUpperCase( c ) && !Character.isUpperCase( shownName.charAt( i + 1 ) ) ) {
                b.append( ' ' );
                upper++;
            }
            b.append( c );
        }
        // No split was made, as for "IOException", whose stripped name "IO" has no split point.
        // The simple class name is then returned with "Exception" replaced by " exception", giving
        // "IO exception".
        if( upper <= 0 ) {
            // ensure a space separation by default
            return shortName.replace( "Exception", " exception" );
        }

        return b.toString();
    }

}
