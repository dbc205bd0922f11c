package com.inet.pdfc.i18n;

import com.inet.annotations.InternalApi;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Localization & Message Handling.
 * 
 */
@InternalApi
public class Msg
{

    /**
     * This ID is used to retrieve helping informations for usage of PDF/Compare when using it as a console
     * application.
     */
    public static final String CONSOLE_HELP = "ConsoleTool.Help";

    /**
     * This ID is used to retrieve helping informations for usage of PDF/Compare when using it as a console
     * application. Do not use this repeatable if the parameter "{0}" is used twice in the help message.
     */
    public static final String CONSOLE_HELP_COMMAND = "ConsoleTool.Help.Command";

    /**
     * This ID is used to retrieve helping informations for usage of PDF/Compare when using it as a console
     * application. Do not use this repeatable if the parameter "{0}" is used twice in the help message.
     */
    public static final String CONSOLE_HELP_NET_COMMAND = "ConsoleTool.Help.NET.Command";

    /**
     * This ID is used to retrieve error informations, if a file does not exist.
     */
    public static final String NOT_EXIST = "Error.DoesNotExist";

    /**
     * This ID is used to retrieve error informations, if a file can not be read.
     */
    public static final String NOT_READABLE = "Error.CannotRead";

    /**
     * This ID is used to retrieve error informations, if a file is not a directory.
     */
    public static final String NOT_DIRECTORY = "Error.NotDiretory";

    /**
     * This ID is used to retrieve error informations, if a name is null.
     */
    public static final String NAME_IS_NULL = "Error.NameIsNull";

    /**
     * This ID is used to retrieve error informations, if a content is null.
     */
    public static final String CONTENT_IS_NULL = "Error.ContentIsNull";

    /**
     * This ID is used to retrieve error informations, if a directory is expected, but a file is given instead.
     */
    public static final String IS_DIRECTORY = "Error.IsDiretory";

    /**
     * This ID is used to retrieve error informations, if a two provided parameters are not of the same type.
     */
    public static final String MUST_BE_EQUAL_TYPES = "Error.ParametersMustBeEqualTypes";

    /**
     * This ID is used to retrieve error informations, if there exists no corresponding file of a directory.
     */
    public static final String NO_CORRESPONDING_FILE_FOUND = "Error.NoCorrespondingFileFound";

    /**
     * This ID is used to retrieve informations, if the {@link Comparation} is scanning.
     */
    public static final String SCANNING = "Status.Scanning";

    /**
     * This ID is used to retrieve informations, if the {@link Comparation} has finished.
     */
    public static final String FINISHED = "Status.finished";

    /**
     * This ID is used to retrieve informations, if the {@link Comparation} has finished without having any result.
     */
    public static final String NO_DIFFERENCES_FOUND = "Status.NoDifferencesFound";

    /**
     * This ID is used to retrieve informations, if the {@link Comparation} has found differences. This message is
     * followed by the result summary of the differences.
     */
    public static final String DIFFERENCES_FOUND = "Status.DifferencesFound";

    /**
     * This ID is used to retrieve informations about differences.
     */
    public static final String MORE_DIFFERENCES = "Status.MoreDifferences";

    /**
     * This ID is used to retrieve informations about differences. This message is followed by the number of found
     * differences.
     */
    public static final String TOTAL_DIFFERENCES = "Status.TotalDifferences";

    /**
     * For RO use only: Image Module: Message to show that an image is missing in new file.
     */
    public static final String IMAGE_MISSING_IN_NEW = "module.image.diff.ImageMissingInNew";

    /**
     * For RO use only: Image Module: Message to show that a image is new.
     */
    public static final String NEW_IMAGE = "module.image.diff.NewImage";

    /**
     * For RO use only: Image Module: Message to show that an image has a different size.
     */
    public static final String WRONG_IMAGE_SIZE = "module.image.diff.WrongImageSize";

    /**
     * For RO use only: Line Module: Message to show that a line is missing in new file.
     */
    public static final String LINE_MISSING_IN_NEW = "module.lines.diff.missingLineInNew";

    /**
     * For RO use only: Line Module: Message to show that a line is new.
     */
    public static final String LINE_NEW = "module.lines.diff.newLine";

    /**
     * For RO use only: Curve Module: Message to show that a Curve is missing in new file.
     */
    public static final String CURVE_MISSING_IN_NEW = "module.lines.diff.missingCurveInNew";

    /**
     * For RO use only: Curve Module: Message to show that a Curve is new.
     */
    public static final String CURVE_NEW = "module.lines.diff.newCurve";

    /**
     * This ID is used to retrieve informations, about the difference results.
     */
    public static final String RESULT_SUMMARY = "Status.ResultSummary";

    /**
     * This ID is used to retrieve informations, about the difference results. This is the first header for the
     * {@link Comparation}.
     */
    public static final String RESULT_SUMMARY_HEADER1 = "Status.ResultSummaryH1";

    /**
     * This ID is used to retrieve informations, about the difference results. This is the second header for the
     * {@link Comparation}.
     */
    public static final String RESULT_SUMMARY_HEADER2 = "Status.ResultSummaryH2";

    /**
     * This ID is used to retrieve informations, about the difference results. This value is used for removed response
     * elements.
     */
    public static final String RESULT_SUMMARY_REMOVED = "Status.ResultSummaryRemoved";

    /**
     * This ID is used to retrieve informations, about the difference results. This value is used new response elements.
     */
    public static final String RESULT_SUMMARY_ADDED = "Status.ResultSummaryAdded";

    /**
     * This ID is used to retrieve information, if the license is not yet active and a new trial will be
     * requested.
     */
    public static final String REQUESTING_TRIAL = "License.RequestingTrial";

    /**
     * This ID is used to retrieve information, about a license. If the license is a trial, this message will show how
     * long it is valid.
     */
    public static final String LICENSE_IS_TRIAL = "License.IsTrial";

    /**
     * This ID is used to retrieve information, about a license. If its a trial license, then this message will show,
     * that it is running now.
     */
    public static final String TRIAL_RUNNING = "License.TrialRunning";

    /**
     * This ID is used to retrieve information, about a license. If the license has been expired, then this message
     * will be shown.
     */
    public static final String LICENSE_EXPIRED = "License.Expired";

    /**
     * This ID is used to retrieve information, about a license. If the license has been expired, then this message
     * will be shown.
     */
    public static final String LICENSE_BETA_EXPIRED = "License.BetaExpired";

    /**
     * This ID is used to retrieve information, about a license. If this application, has no connection to the internet,
     * then this message will be shown.
     */
    public static final String LICENSE_NO_CONN = "License.NoConn";

    /**
     * This ID is used to retrieve information, about a license. If the license need for a new trial activation, then
     * this message will be shown. It is equivalent to {@link #LICENSE_NO_CONN}, but for console applications.
     */
    public static final String LICENSE_NO_CONN_CONSOLE = "License.NoConnConsole";

    /**
     * This ID is used to retrieve information, about a license. If this applications tries to activate a license, then
     * this message will be shown to mark the part of the license where the ActivationKey will be shown.
     */
    public static final String LICENSE_ACTIVATION_KEY = "License.ActivationKey";

    /**
     * This ID is used to retrieve information, about a license. If this applications tries to activate a license, then
     * this message will be shown to mark the part of the license where the UID will be shown.
     */
    public static final String LICENSE_UID = "License.UID";

    /**
     * This ID is used to retrieve information, about a license. If this applications has a executed a license check,
     * then this message will be shown. It shows, that the current license is valid.
     */
    public static final String LICENSE_VALID = "License.Valid";

    /**
     * This ID is used to retrieve information, about a license. If this applications has a executed a license check,
     * then this message will be shown. It shows, that the current license is invalid.
     */
    public static final String LICENSE_INVALID = "License.Invalid";

    /**
     * This ID is used to retrieve information, about a license. If this applications has a executed a license check,
     * then this message will be shown. It shows, that the current license is invalid, because no license key is
     * present.
     */
    public static final String LICENSE_LICENSE_KEY_INVALID = "License.LicenseKeyInvalid";

    /**
     * This ID is used to retrieve information, about a license. If this applications has a executed a license check,
     * then this message will be shown. It shows, that the current license is invalid, because the activation key is
     * invalid.
     */
    public static final String LICENSE_ACTIVATION_KEY_INVALID = "License.ActivationKeyInvalid";

    /**
     * This ID is used to retrieve information, about a license. If this applications has a executed a license check,
     * then this message will be shown. This shows, that the license check has activated a license.
     */
    public static final String LICENSE_ACTIVATED = "License.Activated";

    /**
     * This ID is used to retrieve information, about a license. If this applications has executed a license check for
     * own local server, then this message will be shown. This shows that the current server deployment is not
     * supported.
     */
    public static final String LICENSE_NOT_SERVER = "License.NotServer";

    /**
     * This ID is used to retrieve information, about a license. If this applications has executed a license check for
     * own local server, then this message will be shown. This shows that the current API of PDF/Compare has not the
     * correct service level.
     */
    public static final String LICENSE_NOT_API = "License.NotAPI";

    /**
     * This ID is used to retrieve information, about a license. If this applications has executed a license check for
     * own local server, then this message will be shown. This shows that the current API is not for commandline usage.
     */
    public static final String LICENSE_NOT_COMMANDLINE = "License.NotCommandline";

    /**
     * This ID is used to retrieve information, about a license. If this applications has executed a license check for
     * own local server, then this message will be shown. This shows that the current API is not for usage with a GUI.
     */
    public static final String LICENSE_NOT_GUI = "License.NotGUI";

    /**
     * This ID is used to retrieve information, about a license. If this applications has executed a license check, then
     * this message will be shown. This shows that the current license has the wrong POI-Version.
     */
    public static final String LICENSE_NOT_DOMAIN = "License.NotDomain";

    /**
     * This ID is used to retrieve information, about a license. If this applications has executed a license check for
     * own local server, then this message will be shown. This shows, that the license could not be saved to filesystem
     * or registry.
     */
    public static final String LICENSE_WRITE_FAILED = "License.FailedToWrite";

    /**
     * This ID is used to retrieve information, about a license. If this applications has executed a license check for
     * own local server, then this message will be shown. This shows, the current folder for the summary file.
     */
    public static final String CONSOLE_DIFF_OUTPUTLOCATION = "Console.SummaryOutputFolder";

    /**
     * Maps each plugin ID to the provider of that plugin's messages. A ConcurrentHashMap lets
     * plugins register while messages are looked up on other threads. It rejects null keys and
     * values, so addPluginBundle throws NullPointerException for either.
     */
    private static Map<String, ResourceBundleProvider> pluginBundles = new ConcurrentHashMap<>();

    /**
     * @param pluginID the plugin ID
     * @return the resource bundle o the specified plugin ID or the main-bundle when no spcial-bundle was found.
     */
    private static ResourceBundle getResourceBundle( String pluginID )
    {
        // The null check is required because ConcurrentHashMap.get throws NullPointerException for
        // a null key. An unregistered ID falls through to the main bundle, so a mistyped prefix
        // looks the key up there.
        if( pluginID != null )
        {
            ResourceBundleProvider provider = pluginBundles.get( pluginID );
            if( provider != null )
            {
                // Plugin messages requested without an explicit Locale always use the JVM default
                // locale.
                return provider.getBundle( Locale.getDefault() );
            }
        }

        ResourceBundle languageResourcesTmp;
        try
        {
            // This is the main bundle for the default locale. If it cannot be found, null is
            // returned instead of an exception. getMsg then turns the NullPointerException from
            // getString into a placeholder.
            languageResourcesTmp = ResourceBundle.getBundle( "com.inet.pdfc.i18n.LanguageResources", Locale.getDefault() );
        }
        catch( MissingResourceException e )
        {
            languageResourcesTmp = null;
        }

        return languageResourcesTmp;
    }

    /**
     * Get the bundle of the specified plugin.
     *
     * @param locale Locale
     * @param pluginID the plugin ID
     * @return a resource with the given locale
     */
    private static ResourceBundle getResourceBundle( Locale locale, String pluginID )
    {
        // Same plugin lookup as the default-locale overload, but with the caller's locale.
        if( pluginID != null )
        {
            ResourceBundleProvider provider = pluginBundles.get( pluginID );
            if( provider != null )
            {
                return provider.getBundle( locale );
            }
        }
        // Unlike the default-locale overload, this does not catch MissingResourceException, so it
        // propagates out of getMsg.
        return ResourceBundle.getBundle( "com.inet.pdfc.i18n.LanguageResources", locale );
    }

    /**
     * The the message for the specified id.
     *
     * @param msgID message id
     * @return the message
     */
    public static String getMsg( String msgID )
    {
        // The cast passes null as the parameter array itself. That selects the branch in getMsg
        // that returns the stored text unformatted, so apostrophes and braces are not interpreted
        // by MessageFormat. An empty array would be formatted instead.
        return getMsg( msgID, (Object[])null );
    }

    /**
     * Get the message for the specified id and format the parameters.
     *
     * @param msgID message id, or prefixed plugin-message ID
     * @param msgParameter message parameter of message-ID formating
     * @return the message
     */
    public static String getMsg( String msgID, Object... msgParameter )
    {
        String pluginID = null;
        // Only a colon after at least one character marks a plugin prefix, and only the first
        // colon splits. "p1:a:b" looks up key "a:b" in plugin "p1", while ":key" stays an
        // unprefixed key that includes the colon. A null msgID throws NullPointerException here,
        // outside any catch.
        final int splitIndex = msgID.indexOf( ':' );
        if( splitIndex > 0 )
        {
            pluginID = msgID.substring( 0, splitIndex );
            msgID = msgID.substring( splitIndex + 1 );
        }
        ResourceBundle bundle = getResourceBundle( pluginID );
        // With no parameter array there is no Locale selection and no formatting. Any failure,
        // including a missing key or a null main bundle, yields the key between dollar signs
        // without the plugin prefix, e.g. "$Status.finished$".
        if( msgParameter == null )
        {
            String msg;
            try
            {
                msg = getResourceBundle( pluginID ).getString( msgID );
            }
            catch( Throwable t )
            {
                msg = '$' + msgID + '$';
            }
            return msg;
        }
        // A Locale as the first parameter switches the bundle to that locale. It is not removed
        // from the array, so it is also argument {0} when the text is formatted.
        if( msgParameter.length > 0 && msgParameter[0] instanceof Locale )
        {
            bundle = getResourceBundle( (Locale)msgParameter[0], pluginID );
        }
        String msg;
        try
        {
            msg = bundle.getString( msgID );
        }
        catch( Throwable t )
        {
            // For a missing key with parameters, a pattern listing every parameter is built and
            // formatted. Key "K" with parameters 5 and "a" becomes "$K(5,a)$". That text still
            // passes through the formatting step below.
            StringBuffer msgBuf = new StringBuffer();
            msgBuf.append( msgID );
            msgBuf.append( '(' );
            for( int i = 0; i < msgParameter.length; i++ )
            {
                if( i > 0 )
                {
                    msgBuf.append( ',' );
                }
                msgBuf.append( '{' );
                msgBuf.append( i );
                msgBuf.append( '}' );
            }
            msgBuf.append( ')' );
            msg = '$' + MessageFormat.format( msgBuf.toString(), msgParameter ) + '$';
        }
        try
        {
            // The static MessageFormat.format uses the default locale for numbers and dates, even
            // when a Locale parameter selected the bundle. A single quote in the stored text
            // starts a quoted section and is dropped unless doubled.
            msg = MessageFormat.format( msg, msgParameter );
        }
        catch( Throwable t )
        {
            // A malformed pattern or unsuitable argument does not throw from a message lookup. The
            // result instead shows the exception, the key and the raw parameters, e.g.
            // "$<exception text>_K(5,a)$".
            StringBuffer msgBuf = new StringBuffer();
            msgBuf.append( '$' ).append( t.toString() ).append( '_' ).append( msgID ).append( '(' );
            for( int i = 0; i < msgParameter.length; i++ )
            {
                if( i > 0 )
                {
                    msgBuf.append( ',' );
                }
                msgBuf.append( msgParameter[i] );
            }
            msgBuf.append( ')' ).append( '$' );
            msg = msgBuf.toString();
        }
        return msg;
    }

    /**
     * This will allow plugins to add there own message-bundles. This is necessary because plugins use other classloader.
     *
     * @param pluginID the plugin ID to identify the messages with getMsg( "plugnID:msgKey", msgParams
     * @param bundleProvider the resource bundle provider of the plugin
     */
    public static void addPluginBundle( String pluginID, ResourceBundleProvider bundleProvider )
    {
        // A later registration under the same ID replaces the earlier provider. Its keys are then
        // addressed as "pluginID:key" in getMsg.
        pluginBundles.put( pluginID, bundleProvider );
    }

    /**
     * Resource bundle provider for plugins.
     */
    @InternalApi
    public interface ResourceBundleProvider
    {
        /**
         * @param locale the specified locale
         * @return the bundle for plugin messages
         */
        ResourceBundle getBundle( Locale locale );
    }
}
