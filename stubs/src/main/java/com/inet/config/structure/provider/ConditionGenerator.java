// Stand-in for the platform's class com.inet.config.structure.provider.ConditionGenerator (the maker's platform is not served by any registry).
package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;

/**
 * Creates conditions and the actions that depend on them.
 */
public class ConditionGenerator {

    /**
     * @return a new condition
     */
    public ConfigCondition createCondition() {
        return new ConfigCondition();
    }

    /**
     * @param condition the condition
     * @param key the property to enable while the condition is met
     * @return the action
     */
    public ConfigConditionAction enableActionFor( ConfigCondition condition, ConfigKey key ) {
        return enableActionFor( condition, key.getKey() );
    }

    /**
     * @param condition the condition
     * @param key the key of the property, group or action to enable while the condition is met
     * @return the action
     */
    public ConfigConditionAction enableActionFor( ConfigCondition condition, String key ) {
        return new ConfigConditionAction( condition, key );
    }

    /**
     * @param condition the condition
     * @param key the property to show while the condition is met
     * @return the action
     */
    public ConfigConditionAction visibleActionFor( ConfigCondition condition, ConfigKey key ) {
        return new ConfigConditionAction( condition, key.getKey(), ConfigConditionAction.Action.Visible, null );
    }

    /**
     * @return a condition that is never met
     */
    public ConfigCondition alwaysFalse() {
        return new ConfigCondition();
    }
}
