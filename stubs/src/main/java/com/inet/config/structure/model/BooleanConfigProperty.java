// Stand-in for the platform's class com.inet.config.structure.model.BooleanConfigProperty (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

/**
 * A property with a check box.
 */
public class BooleanConfigProperty extends ConfigProperty {

    /**
     * @param order the position in the group
     * @param key the key of the value
     * @param label the label
     * @param description the description
     * @param tooltip the tool tip
     * @param value the current value, "true" or "false"
     */
    public BooleanConfigProperty( int order, String key, String label, String description, String tooltip, String value ) {
        this( order, key, "Boolean", label, description, tooltip, value );
    }

    /**
     * @param order the position in the group
     * @param key the key of the value
     * @param type the type of the editor
     * @param label the label
     * @param description the text after the check box
     * @param tooltip the tool tip
     * @param value the current value, "true" or "false"
     */
    public BooleanConfigProperty( int order, String key, String type, String label, String description, String tooltip, String value ) {
        super( order, key, type, label, value, tooltip, description );
    }

    /**
     * @return the text after the check box
     */
    public String getPostText() {
        return getPlaceholder();
    }
}
