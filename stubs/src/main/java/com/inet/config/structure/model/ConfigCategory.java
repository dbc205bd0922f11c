// Stand-in for the platform's class com.inet.config.structure.model.ConfigCategory (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

/**
 * A category of a group of the configuration: a page of property groups.
 */
public class ConfigCategory extends ConfigElement {

    private final String helpKey;

    /**
     * @param order the position in the group
     * @param key the key
     * @param displayName the display name
     * @param helpKey the key of the help page
     */
    public ConfigCategory( int order, String key, String displayName, String helpKey ) {
        super( order, key, displayName );
        this.helpKey = helpKey;
    }
}
