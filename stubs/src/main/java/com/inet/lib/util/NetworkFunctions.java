// Stand-in for the platform's class com.inet.lib.util.NetworkFunctions (the maker's platform is not served by any registry).
package com.inet.lib.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network helpers.
 */
public class NetworkFunctions {

    /**
     * @return the name of the local host, "localhost" if it can not be found
     */
    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch( UnknownHostException ex ) {
            return "localhost";
        }
    }
}
