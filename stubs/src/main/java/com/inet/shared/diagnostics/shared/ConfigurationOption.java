// Stand-in for the platform's class com.inet.shared.diagnostics.shared.ConfigurationOption (the maker's platform is not served by any registry).
package com.inet.shared.diagnostics.shared;

/**
 * An option of support data that the user can choose.
 */
public class ConfigurationOption {

    private final String key;

    private final String label;

    private final String url;

    private ConfigurationOption( String key, String label, String url ) {
        this.key = key;
        this.label = label;
        this.url = url;
    }

    /**
     * @param key the key
     * @param label the label
     * @param url a link for the option
     * @return the option
     */
    public static ConfigurationOption ofWithUrl( String key, String label, String url ) {
        return new ConfigurationOption( key, label, url );
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }
}
