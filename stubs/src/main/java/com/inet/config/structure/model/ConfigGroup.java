// Stand-in for the platform's class com.inet.config.structure.model.ConfigGroup (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

/**
 * A top level group of categories of the configuration.
 */
public class ConfigGroup extends ConfigElement {

    /**
     * @param order the position among the groups
     * @param key the key
     * @param displayName the display name
     */
    public ConfigGroup( int order, String key, String displayName ) {
        super( order, key, displayName );
    }
}
