// Stand-in for the platform's class com.inet.lib.util.EncodingFunctions (the maker's platform is not served by any registry).
package com.inet.lib.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodings of strings.
 */
public class EncodingFunctions {

    /**
     * @param value the value
     * @return the value encoded for a URL parameter (UTF-8)
     */
    public static String encodeUrlParameter( String value ) {
        return value == null ? "" : URLEncoder.encode( value, StandardCharsets.UTF_8 );
    }
}
