/*
 * Resolves localized message texts from one resource bundle, using a locale held per thread.
 * Callers set the locale with setLocale or initRequest, and every lookup reads it through
 * getLocale, which falls back to the JVM default when none is set. getMsg formats the bundle text
 * with MessageFormat, or builds a readable fallback from the key and arguments when no text
 * exists. The overload that takes a locale swaps it in for one lookup and then restores the
 * thread's previous locale.
 */
package com.inet.report.error;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The localized messages of the report engine. The locale is kept per thread.
 */
public class Messages
{
    /**
     * The bundle with the messages of the engine, keyed by the names of {@link ErrorCode} and other message keys.
     */
    private static final String BUNDLE = "com.inet.report.error.LanguageResources";

    /**
     * Null means the default locale. A value stays on the thread until it is set again.
     */
    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    private Messages()
    {
    }

    /**
     * Returns the locale of the messages for the current thread.
     * @return the locale, the default locale if none is set
     */
    public static Locale getLocale()
    {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Sets the locale of the messages for the current thread.
     * @param locale the locale or null for the default locale
     */
    public static void setLocale( Locale locale )
    {
        LOCALE.set( locale );
    }

    /**
     * Sets the locale of the messages for the current thread from the locale of a request.
     * @param request the request
     */
    public static void initRequest( HttpServletRequest request )
    {
        // A null request resets the thread's locale to the default.
        setLocale( request != null ? request.getLocale() : null );
    }

    /**
     * Returns the message for a key, with the arguments filled in. A key without text gives the key
     * followed by the arguments.
     * @param key the key of the message
     * @param args the arguments
     * @return the message
     */
    public static String getMsg( String key, Object... args )
    {
        String pattern = null;
        try
        {
            pattern = ResourceBundle.getBundle( BUNDLE, getLocale() ).getString( key );
        }
        catch( MissingResourceException e )
        {
            // no text for the key
        }
        // Covers a missing bundle as well as a missing key. Example: key "x" with the arguments 1
        // and "y" gives "x: 1 y"; without arguments it gives just "x".
        if( pattern == null )
        {
            StringBuilder sb = new StringBuilder( key );
            if( args != null && args.length > 0 )
            {
                sb.append( ':' );
                for( Object arg : args )
                {
                    sb.append( ' ' ).append( arg );
                }
            }
            return sb.toString();
        }
        // Without arguments the pattern is returned as stored, so MessageFormat quoting and
        // placeholders are processed only when arguments are given.
        return args == null || args.length == 0 ? pattern : new MessageFormat( pattern, getLocale() ).format( args );
    }

    /**
     * Returns the text of a key in the given locale, formatted with the arguments.
     * @param locale the locale, null for the locale of the current request
     * @param key the key
     * @param args the arguments
     * @return the text, or the key with the arguments if there is no text
     */
    public static String getMsg( Locale locale, String key, Object... args )
    {
        // Reads the raw thread value rather than getLocale, so an unset thread is restored to
        // unset instead of being pinned to the default. The finally block restores it even when
        // the lookup throws.
        Locale previous = LOCALE.get();
        setLocale( locale != null ? locale : getLocale() );
        try
        {
            return getMsg( key, args );
        }
        finally
        {
            setLocale( previous );
        }
    }

    /**
     * Returns the entries of a bundle in the locale of the current thread.
     * @param bundleName the name of the bundle
     * @return the entries, empty if the bundle does not exist
     */
    public static Properties getBundleProperties( String bundleName )
    {
        Properties props = new Properties();
        try
        {
            ResourceBundle bundle = ResourceBundle.getBundle( bundleName, getLocale() );
            // getKeys also yields keys inherited from parent bundles, so fallback entries are
            // included.
            for( Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements(); )
            {
                String key = keys.nextElement();
                props.setProperty( key, bundle.getString( key ) );
            }
        }
        catch( MissingResourceException e )
        {
            // no such bundle
        }
        return props;
    }
}
