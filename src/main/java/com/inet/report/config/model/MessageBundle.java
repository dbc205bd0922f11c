package com.inet.report.config.model;

import com.inet.classloader.ClassLoaderManager;
import com.inet.report.ReportHelper;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.ResourceBundle.Control;

/**
 * A implementation of {@link BundleTranslator} that resolves the bundlename at
 * run time. The bundle name is given in the constructor. The given classloader
 * is used to load the {@link ResourceBundle}.
 *
 */
public class MessageBundle implements BundleTranslator
{

    private final String bundleName;

    /**
     * Shared by every lookup in this instance. ResourceBundle still walks the candidate locales
     * down to the base bundle, but never retries with the JVM default locale.
     */
    private NoFallbackControl control = new NoFallbackControl();

    private final ClassLoader classLoader;

    /**
     * Initializes a new message bundle using the static classloader as parent.
     * Use {@link #MessageBundle(String, ClassLoader)} instead!
     *
     * @param resourceBundleName The name of the resourcebundle to lookup.
     */
    @Deprecated
    public MessageBundle( String resourceBundleName )
    {
        this( resourceBundleName, ClassLoaderManager.getClassLoader() );
    }

    /**
     * Instanciates a new {@link MessageBundle} for a bundle to the given name.
     * The current default locale is used. The given classloader is used as
     * "main" classloader when looking up the bundle.
     *
     * @param resourceBundleName The name of the resourcebundle to lookup.
     * @param classLoader The classloader to lookup the resourcebundle in
     */
    public MessageBundle( String resourceBundleName, ClassLoader classLoader )
    {
        // Rejected here, because getBundle would otherwise fail with a less specific exception.
        if( resourceBundleName == null )
        {
            throw new IllegalArgumentException( "resourceBundleName cannot be null!" );
        }
        this.bundleName = resourceBundleName;
        // A null classLoader makes the getBundle call below throw NullPointerException, so
        // construction fails.
        this.classLoader = classLoader;
        // Loads the bundle once; fails if it cannot be found
        ResourceBundle.getBundle( getResourceBundleName(), Locale.getDefault(),
                                  classLoader, control );
    }

    /**
     * Translates the given message key.
     *
     * @param locale The locale used to translate.
     * @param key The message key to translate.
     * @param messageParameters Parameters for the message that replace <code>{X}</code> in the message.
     * @return The translated message or <code>null</code> if the resolving
     *         message bundle does not contain the message key or the parameter key is <code>null</code>.
     */
    @Override
    public String translate( String key, Locale locale, Object... messageParameters )
    {
        // A null key returns null before any bundle is loaded. A null locale means the JVM default
        // locale.
        if( key == null )
        {
            return null;
        }
        if( locale == null )
        {
            locale = Locale.getDefault();
        }
        // The bundle is requested on every call, and ResourceBundle caches it. A missing bundle
        // throws MissingResourceException out of this method; only a missing key yields null.
        return formatMessage( key,
                              ResourceBundle.getBundle( getResourceBundleName(), locale,
                                                        classLoader, control ),
                              messageParameters );
    }

    /**
     * @see com.inet.report.config.model.BundleTranslator#translate(java.lang.String, java.util.Locale, java.util.ResourceBundle.Control, java.lang.Object[])
     */
    @Override
    public String translate( String key, Locale locale, Control controlArg, Object... messageParameters )
    {
        // Same as the other translate, but with the caller's Control. A null controlArg makes
        // getBundle throw NullPointerException.
        if( key == null )
        {
            return null;
        }
        if( locale == null )
        {
            locale = Locale.getDefault();
        }
        return formatMessage( key,
                              ResourceBundle.getBundle( getResourceBundleName(), locale,
                                                        classLoader, controlArg ),
                              messageParameters );
    }

    private String formatMessage( String key, ResourceBundle rb, Object... messageParameters )
    {
        if( rb == null )
        {
            return null;
        }
        String message = null;
        try
        {
            message = rb.getString( key );
        }
        catch( MissingResourceException e )
        {
            return null;
        }

        try
        {
            // Every message goes through MessageFormat, even without parameters. Single quotes
            // therefore quote text and must be doubled in the bundle, e.g. "don''t".
            message = MessageFormat.format( message, messageParameters );
        }
        catch( IllegalArgumentException e )
        {
            // A malformed pattern does not throw. It is logged and replaced by "<bundle>:<key> is
            // erroneous.".
            ReportHelper.warn( e );
            message = getResourceBundleName() + ":" + key + " is erroneous.";
        }
        return message;
    }

    /**
     * Returns the {@link ResourceBundle bundle's} name that is used.
     *
     * @return The bundle's name.
     */
    public String getResourceBundleName()
    {
        return bundleName;
    }

    /**
     * A {@link Control} that does not do any fallback search to another locale.
     *
     */
    public static class NoFallbackControl extends Control
    {

        /**
         * Disables fallbacks.
         */
        @Override
        public Locale getFallbackLocale( String baseName, Locale locale )
        {
            // Returning null stops getBundle from retrying with the default locale once the
            // requested locale's candidates are exhausted.
            return null;
        }

    }
}
