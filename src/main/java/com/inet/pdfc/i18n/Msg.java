package com.inet.pdfc.i18n;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is the base class for accessing translated resources.
 * <br>
 * Use {@link #getMsg(String)} or {@link #getMsg(String, Object...)} to get a translated text.
 */
@InternalApi
public class Msg {

    /** @see #getMsg(String, Object...) **/
    public static final String CONSOLE_HELP = "ConsoleTool.Help";

    /** @see #getMsg(String, Object...) **/
    public static final String CONSOLE_HELP_COMMAND = "ConsoleTool.Help.Command";

    /** @see #getMsg(String, Object...) **/
    public static final String NOT_EXIST = "Error.DoesNotExist";

    /** @see #getMsg(String, Object...) **/
    public static final String NOT_READABLE = "Error.CannotRead";

    /** @see #getMsg(String, Object...) **/
    public static final String NOT_DIRECTORY = "Error.NotDiretory";

    /** @see #getMsg(String, Object...) **/
    public static final String NAME_IS_NULL = "Error.NameIsNull";

    /** @see #getMsg(String, Object...) **/
    public static final String CONTENT_IS_NULL = "Error.ContentIsNull";

    /** @see #getMsg(String, Object...) **/
    public static final String IS_DIRECTORY = "Error.IsDiretory";

    /** @see #getMsg(String, Object...) **/
    public static final String MUST_BE_EQUAL_TYPES = "Error.ParametersMustBeEqualTypes";

    /** @see #getMsg(String, Object...) **/
    public static final String NO_DIFFERENCES_FOUND = "Status.NoDifferencesFound";

    /** @see #getMsg(String, Object...) **/
    public static final String DIFFERENCES_FOUND = "Status.DifferencesFound";

    /** @see #getMsg(String, Object...) **/
    public static final String MORE_DIFFERENCES = "Status.MoreDifferences";

    /** @see #getMsg(String, Object...) **/
    public static final String TOTAL_DIFFERENCES = "Status.TotalDifferences";

    /** @see #getMsg(String, Object...) **/
    public static final String WRONG_IMAGE_SIZE = "module.image.diff.WrongImageSize";

    /** @see #getMsg(String, Object...) **/
    public static final String RESULT_SUMMARY = "Status.ResultSummary";

    /** @see #getMsg(String, Object...) **/
    public static final String RESULT_SUMMARY_HEADER1 = "Status.ResultSummaryH1";

    /** @see #getMsg(String, Object...) **/
    public static final String RESULT_SUMMARY_HEADER2 = "Status.ResultSummaryH2";

    /** @see #getMsg(String, Object...) **/
    public static final String RESULT_SUMMARY_REMOVED = "Status.ResultSummaryRemoved";

    /** @see #getMsg(String, Object...) **/
    public static final String RESULT_SUMMARY_ADDED = "Status.ResultSummaryAdded";

    /** @see #getMsg(String, Object...) **/
    public static final String LICENSE_EXPIRED = "License.Expired";

    /** @see #getMsg(String, Object...) **/
    public static final String LICENSE_IS_TRIAL = "License.IsTrial";

    /** @see #getMsg(String, Object...) **/
    public static final String LICENSE_BETA_EXPIRED = "License.BetaExpired";

    /** @see #getMsg(String, Object...) **/
    public static final String LICENSE_NO_CONN_CONSOLE = "License.NoConnConsole";

    /** @see #getMsg(String, Object...) **/
    public static final String LICENSE_ACTIVATION_KEY = "License.ActivationKey";

    /** @see #getMsg(String, Object...) **/
    public static final String LICENSE_UID = "License.UID";

    /** @see #getMsg(String, Object...) **/
    public static final String LICENSE_INVALID = "License.Invalid";

    /** @see #getMsg(String, Object...) **/
    public static final String LICENSE_ACTIVATION_KEY_INVALID = "License.ActivationKeyInvalid";

    /** @see #getMsg(String, Object...) **/
    public static final String LICENSE_ACTIVATED = "License.Activated";

    /** @see #getMsg(String, Object...) **/
    public static final String LICENSE_NOT_SERVER = "License.NotServer";

    /** @see #getMsg(String, Object...) **/
    public static final String LICENSE_NOT_API = "License.NotAPI";

    /** @see #getMsg(String, Object...) **/
    public static final String LICENSE_NOT_COMMANDLINE = "License.NotCommandline";

    /** @see #getMsg(String, Object...) **/
    public static final String LICENSE_NOT_GUI = "License.NotGUI";

    /**
     * ConcurrentHashMap lets registration and lookup run on different threads without extra
     * locking. It rejects null keys and values, so addPluginBundle throws on a null pluginID or
     * provider.
     */
    private static Map<String, ResourceBundleProvider> bundleProviders = new ConcurrentHashMap<String, ResourceBundleProvider>();

    /**
     * Falls back to the core LanguageResources bundle when pluginID is null or not registered.
     * Each fallback creates a new I18nMessages.
     */
    private static I18nMessages bundleFor( String pluginID ) {
        if( pluginID != null ) {
            ResourceBundleProvider bundleProvider = bundleProviders.get( pluginID );
            if( bundleProvider != null ) {
                return bundleProvider.getBundle();
            }
        }
        return new I18nMessages( "com.inet.pdfc.i18n.LanguageResources", Msg.class );
    }

    /**
     * Get the message using the key.
     * 
     * @param msgID the key of the message format
     * @return the message
     */
    public static String getMsg( String msgID ) {
        // Casting null to Object[] passes a null array rather than an array holding one null,
        // which selects the branch below that uses no locale.
        return getMsg( msgID, (Object[])null );
    }

    /**
     * Format the given pattern using the key and the parameters.
     * 
     * @param msgID the key of the message format
     * @param msgParameter the parameters for the message format
     * @return the message
     */
    public static String getMsg( String msgID, Object... msgParameter ) {
        String pluginID = null;
        // Keys may take the form "pluginID:key". For "myplugin:Error.X", Error.X is looked up in
        // that plugin's bundle. Only the first colon splits. A leading colon (pos 0) keeps the
        // whole key for the core bundle.
        int pos = msgID.indexOf( ':' );
        if( pos > 0 ) {
            pluginID = msgID.substring( 0, pos );
            msgID = msgID.substring( pos + 1 );
        }
        I18nMessages messages = bundleFor( pluginID );
        // With null parameters no locale is passed, not even the thread locale.
        if( msgParameter == null ) {
            return messages.getMsg( msgID, new Object[0] );
        } else {
            // The default is the thread's client locale. A Locale as first parameter overrides it
            // and is dropped from the arguments, so (Locale.GERMAN, 5) formats in German with
            // arguments {5}.
            Locale locale = ClientLocale.getThreadLocale();
            if( msgParameter.length > 0 && msgParameter[0] instanceof Locale ) {
                locale = (Locale)msgParameter[0];
                messages = bundleFor( pluginID );
                Object[] parameter = new Object[msgParameter.length - 1];
                System.arraycopy( msgParameter, 1, parameter, 0, parameter.length );
                msgParameter = parameter;
            }
            return messages.getMsg( locale, msgID, msgParameter );
        }
    }

    /**
     * Add a bundle provider for a plugin.
     * 
     * @param pluginID the id of the plugin the bundle is for
     * @param bundleProvider the bundle provider that will be called to get the messages for the pluginID
     */
    public static void addPluginBundle( String pluginID, ResourceBundleProvider bundleProvider ) {
        // A later registration for the same pluginID replaces the earlier provider.
        bundleProviders.put( pluginID, bundleProvider );
    }

    /**
     * An api to provide {@link I18nMessages} for plugins.
     */
    @InternalApi
    public interface ResourceBundleProvider {

        /**
         * @return The {@link I18nMessages} of this plugin.
         */
        public I18nMessages getBundle();
    }
}
