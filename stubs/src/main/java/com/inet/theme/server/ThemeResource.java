// Stand-in for the platform's class com.inet.theme.server.ThemeResource (the maker's platform is not served by any registry).
package com.inet.theme.server;

import java.net.URL;

/**
 * A style sheet that a plugin adds to the theme of a part of the user interface.
 */
public class ThemeResource {

    private final String themeKey;

    private final URL url;

    private final int priority;

    /**
     * @param themeKey the part of the user interface, for example "remotegui"
     * @param url the style sheet
     */
    public ThemeResource( String themeKey, URL url ) {
        this( 0, themeKey, url );
    }

    /**
     * @param priority the position of the style sheet among those of other plugins
     * @param themeKey the part of the user interface, for example "remotegui"
     * @param url the style sheet
     */
    public ThemeResource( int priority, String themeKey, URL url ) {
        this.priority = priority;
        this.themeKey = themeKey;
        this.url = url;
    }
}
