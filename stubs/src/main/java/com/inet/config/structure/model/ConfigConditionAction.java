// Stand-in for the platform's class com.inet.config.structure.model.ConfigConditionAction (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

/**
 * Enables or shows a property, group or action while a condition is met, or sets a value when it is met.
 */
public class ConfigConditionAction {

    /**
     * What the action does.
     */
    public enum Action {
        /** Enables the element while the condition is met. */
        Enable,
        /** Shows the element while the condition is met. */
        Visible,
        /** Sets the value of the property when the condition is met. */
        SetValue
    }

    private final ConfigCondition condition;

    private final String key;

    private final Action action;

    private final String value;

    /**
     * @param condition the condition
     * @param key the key of the property to enable
     */
    public ConfigConditionAction( ConfigCondition condition, String key ) {
        this( condition, key, Action.Enable, null );
    }

    /**
     * @param condition the condition
     * @param key the key of the element
     * @param action what the action does
     * @param value the value to set for {@link Action#SetValue}
     */
    public ConfigConditionAction( ConfigCondition condition, String key, Action action, String value ) {
        this.condition = condition;
        this.key = key;
        this.action = action;
        this.value = value;
    }

    /**
     * @return the condition
     */
    public ConfigCondition getCondition() {
        return condition;
    }

    /**
     * @return the key of the element
     */
    public String getKey() {
        return key;
    }

    /**
     * @return what the action does
     */
    public Action getAction() {
        return action;
    }

    /**
     * @return the value to set, null for the other actions
     */
    public String getValue() {
        return value;
    }
}
