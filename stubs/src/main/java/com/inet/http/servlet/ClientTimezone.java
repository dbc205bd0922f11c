// Stand-in for the platform's class com.inet.http.servlet.ClientTimezone (the maker's platform is not served by any registry).
package com.inet.http.servlet;

import java.util.TimeZone;

/**
 * The time zone of the client whose request the current thread serves.
 */
public class ClientTimezone {

    /**
     * @return the time zone of the client, the default time zone of the server without client
     */
    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }
}
