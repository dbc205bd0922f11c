// Stand-in for the platform's class com.inet.webserver.structure.WebConfigKeys (the maker's platform is not served by any registry).
package com.inet.webserver.structure;

import com.inet.config.ConfigKey;

/**
 * The settings of the web server plugin that other plugins show in their configuration.
 */
public class WebConfigKeys {

    /** The language of the user interface. */
    public static final ConfigKey USER_LANGUAGE = new ConfigKey( "user.language", "", String.class );

    /** The maximum heap memory of the host in MB, read by its launcher. */
    public static final ConfigKey MAX_HEAP_MEMORY = new ConfigKey( "maxheapmemory", "", Integer.class );
}
