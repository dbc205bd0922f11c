// Stand-in for the platform's class com.inet.config.structure.model.ConfigConditionAction (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

/**
 * Enables a property while a condition is met.
 */
public class ConfigConditionAction {

    private final ConfigCondition condition;

    private final String key;

    /**
     * @param condition the condition
     * @param key the key of the property to enable
     */
    public ConfigConditionAction( ConfigCondition condition, String key ) {
        this.condition = condition;
        this.key = key;
    }

    /**
     * @return the condition
     */
    public ConfigCondition getCondition() {
        return condition;
    }

    /**
     * @return the key of the property to enable
     */
    public String getKey() {
        return key;
    }
}
