package com.inet.lib.i18n;

import java.util.ResourceBundle;

/**
 * Single access point for all GUI texts.
 *
 *
 */
public class Msg {

    /**
     * Loaded once when the class initializes; if the bundle is missing, class initialization fails
     * and every later use of Msg fails too.
     */
    private final static ResourceBundle resourceBundle = ResourceBundle.getBundle( "com.inet.lib.i18n.LanguageResources" );

    /**
     * Retrieves a string from a locale dependent resource, with the specified
     * key.
     *
     * @param key unique key
     * @return the string associated with the key
     */
    public static String getMsg( String key ) {
        try {
            return resourceBundle.getString( key );
        } catch( Throwable t ) {
            // A missing key, or a null key, gives the key wrapped in dollar signs, e.g. "$title$",
            // instead of an exception, so untranslated texts stay visible.
            return "$" + key + "$";
        }
    }

    /**
     * Test if key exists in the resources
     *
     * @param key unique key
     * @return true if key exists in the resource bundle.
     */
    public static boolean existsMsg( String key ) {
        try {
            resourceBundle.getString( key );
            return true;
        } catch( Throwable t ) {
            return false;
        }
    }

    /**
     * @return ResourceBundle with all translated strings
     */
    public final static ResourceBundle getLanguageResources() {
        return resourceBundle;
    }
}
