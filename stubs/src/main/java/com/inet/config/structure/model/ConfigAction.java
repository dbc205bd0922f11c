// Stand-in for the platform's class com.inet.config.structure.model.ConfigAction (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

/**
 * An action that the user can start from a property group.
 */
public class ConfigAction {

    private final String key;

    private final String label;

    /**
     * @param key the key of the action, given to the action method of the provider
     * @param label the label
     */
    public ConfigAction( String key, String label ) {
        this.key = key;
        this.label = label;
    }

    /**
     * @return the key of the action
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the label
     */
    public String getDisplayName() {
        return label;
    }
}
