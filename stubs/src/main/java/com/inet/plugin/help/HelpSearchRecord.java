// Stand-in for the platform's class com.inet.plugin.help.HelpSearchRecord (the maker's platform is not served by any registry).
package com.inet.plugin.help;

/**
 * A page found by a search of the help.
 */
public class HelpSearchRecord {

    private final String key;

    private final String title;

    /**
     * @param key the key of the page
     * @param title the title of the page
     */
    public HelpSearchRecord( String key, String title ) {
        this.key = key;
        this.title = title;
    }

    /**
     * @return the key of the page
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the title of the page
     */
    public String getTitle() {
        return title;
    }
}
