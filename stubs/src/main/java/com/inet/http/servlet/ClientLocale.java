// Stand-in for the platform's class com.inet.http.servlet.ClientLocale (the maker's platform is not served by any registry).
package com.inet.http.servlet;

import java.util.Locale;

/**
 * The locale of the client whose request the current thread serves.
 */
public class ClientLocale {

    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    /**
     * @return the locale of the client, the default locale if the thread serves no client
     */
    public static Locale getThreadLocale() {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * @param locale the locale of the client whose request the current thread serves, null if it serves none
     */
    public static void setThreadLocale( Locale locale ) {
        if( locale == null ) {
            LOCALE.remove();
        } else {
            LOCALE.set( locale );
        }
    }
}
