// Stand-in for the platform's class com.inet.config.structure.model.ConfigCondition (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

import com.inet.config.ConfigKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A condition on the values of the configuration, built as property, equals, value; conditions can be combined with
 * and.
 */
public class ConfigCondition {

    private String property;

    private Object value;

    private final List<ConfigCondition> all = new ArrayList<>();

    /**
     * @param key the key of the value to test
     * @return this condition
     */
    public ConfigCondition property( ConfigKey key ) {
        return property( key.getKey() );
    }

    /**
     * @param key the key of the value to test
     * @return this condition
     */
    public ConfigCondition property( String key ) {
        property = key;
        return this;
    }

    /**
     * Tests for equality; the only comparison.
     *
     * @return this condition
     */
    public ConfigCondition equals() {
        return this;
    }

    /**
     * @param expected the value to compare with
     * @return this condition
     */
    public ConfigCondition value( Object expected ) {
        value = expected;
        return this;
    }

    /**
     * @param other a condition that must be met too
     * @return this condition
     */
    public ConfigCondition and( ConfigCondition other ) {
        all.add( other );
        return this;
    }

    /**
     * @param values the values by their key
     * @return true if the condition is met; a condition without property is never met
     */
    public boolean isMet( Map<String, String> values ) {
        if( property == null || !Objects.equals( String.valueOf( value ), values.get( property ) ) ) {
            return false;
        }
        return all.stream().allMatch( condition -> condition.isMet( values ) );
    }
}
