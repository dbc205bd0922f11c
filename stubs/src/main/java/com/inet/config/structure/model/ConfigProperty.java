// Stand-in for the platform's class com.inet.config.structure.model.ConfigProperty (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

/**
 * A property of a group: the key of a value with its type, label and value.
 */
public class ConfigProperty extends ConfigElement {

    private final String type;

    private Object value;

    private final String tooltip;

    private final String placeholder;

    private int level;

    /**
     * @param order the position in the group
     * @param key the key of the value
     * @param type the type of the editor, for example "Boolean" or "FixNumber"
     * @param label the label
     * @param value the current value
     * @param tooltip the tool tip
     * @param placeholder the text shown while empty
     */
    public ConfigProperty( int order, String key, String type, String label, Object value, String tooltip, String placeholder ) {
        super( order, key, label );
        this.type = type;
        this.value = value;
        this.tooltip = tooltip;
        this.placeholder = placeholder;
    }

    /**
     * @return the type of the editor
     */
    public String getType() {
        return type;
    }

    /**
     * @return the current value, a text or for some editors an object such as a list or a tree
     */
    public Object getValue() {
        return value;
    }

    /**
     * @param value the value that the editor shows
     */
    public void setValue( Object value ) {
        this.value = value;
    }

    /**
     * @return the text shown while empty
     */
    public String getPlaceholder() {
        return placeholder;
    }

    /**
     * @param level the indentation below the property before
     */
    public void setLevel( int level ) {
        this.level = level;
    }
}
