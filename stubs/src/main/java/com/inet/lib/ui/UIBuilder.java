// Stand-in for the platform's class com.inet.lib.ui.UIBuilder (the maker's platform is not served by any registry).
package com.inet.lib.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes a user interface of settings: groups of fields and the default values.
 */
public class UIBuilder {

    private final Map<String, UIGroup> groups = new LinkedHashMap<>();

    private final Map<String, Object> defaultValues = new LinkedHashMap<>();

    /**
     * @param key the key of the group
     * @return the group, created if there is none
     */
    public UIGroup group( String key ) {
        return group( key, null );
    }

    /**
     * @param key the key of the group
     * @param label the label of a new group
     * @return the group, created if there is none
     */
    public UIGroup group( String key, String label ) {
        return groups.computeIfAbsent( key, k -> new UIGroup( k, label ) );
    }

    /**
     * @param key the key of a value
     * @param value the default value
     */
    public void defaultValue( String key, Object value ) {
        defaultValues.put( key, value );
    }

    /**
     * @param property a field
     * @param value the default value of its value
     */
    public void defaultValue( UIProperty property, Object value ) {
        defaultValue( property.getKey(), value );
    }
}
