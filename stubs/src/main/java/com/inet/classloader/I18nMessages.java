// Stand-in for the platform's class com.inet.classloader.I18nMessages (the maker's platform is not served by any registry).
package com.inet.classloader;

import com.inet.http.servlet.ClientLocale;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The translated messages of a resource bundle in the locale of the client of the current thread.
 */
public class I18nMessages {

    private final String bundleName;

    private final ClassLoader loader;

    /**
     * @param bundleName the base name of the resource bundle
     * @param owner a class of the plugin whose class loader finds the bundle
     */
    public I18nMessages( String bundleName, Class<?> owner ) {
        this.bundleName = bundleName;
        this.loader = owner.getClassLoader();
    }

    /**
     * @param bundleName the base name of the resource bundle
     * @param owner an object of the plugin whose class loader finds the bundle
     */
    public I18nMessages( String bundleName, Object owner ) {
        this( bundleName, owner.getClass() );
    }

    /**
     * @return the resource bundle in the locale of the client
     * @throws MissingResourceException if there is no bundle
     */
    public ResourceBundle getBundle() {
        return ResourceBundle.getBundle( bundleName, ClientLocale.getThreadLocale(), loader );
    }

    /**
     * @param key the key
     * @param params the parameters of the message
     * @return the message, the key itself if the bundle has none
     */
    public String getMsg( String key, Object... params ) {
        return getMsg( ClientLocale.getThreadLocale(), key, params );
    }

    /**
     * @param locale the locale of the message
     * @param key the key
     * @param params the parameters of the message
     * @return the message, the key itself if the bundle has none
     */
    /**
     * @param key the key
     * @param params the parameters of the text
     * @return the text in the locale of the thread, null if the key is missing
     */
    public String getMsgAllowMissing( String key, Object... params ) {
        try {
            getBundle().getString( key );
        } catch( MissingResourceException ex ) {
            return null;
        }
        return getMsg( key, params );
    }

    public String getMsg( Locale locale, String key, Object... params ) {
        String pattern;
        try {
            pattern = ResourceBundle.getBundle( bundleName, locale, loader ).getString( key );
        } catch( MissingResourceException ex ) {
            return key;
        }
        if( params == null || params.length == 0 ) {
            return pattern;
        }
        return new MessageFormat( pattern, locale ).format( params );
    }
}
