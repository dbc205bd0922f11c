// Stand-in for the platform's class com.inet.config.structure.model.ConfigPropertyGroup (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

/**
 * A group of properties in a category.
 */
public class ConfigPropertyGroup extends ConfigElement {

    /**
     * The column layout of a group.
     */
    public enum COLUMN_SET {
        /** Label and value. */
        standard,
        /** No columns. */
        none
    }

    private final ConfigAction action;

    private COLUMN_SET columnSet = COLUMN_SET.standard;

    /**
     * @param order the position in the category
     * @param key the key
     */
    public ConfigPropertyGroup( int order, String key ) {
        this( order, key, null );
    }

    /**
     * @param order the position in the category
     * @param key the key
     * @param displayName the display name
     */
    public ConfigPropertyGroup( int order, String key, String displayName ) {
        this( order, key, displayName, null );
    }

    /**
     * @param order the position in the category
     * @param key the key
     * @param displayName the display name
     * @param action the action of the group
     */
    public ConfigPropertyGroup( int order, String key, String displayName, ConfigAction action ) {
        super( order, key, displayName );
        this.action = action;
    }

    /**
     * @return the action of the group or null
     */
    public ConfigAction getAction() {
        return action;
    }

    /**
     * @param columnSet the column layout
     */
    public void setColumnSet( COLUMN_SET columnSet ) {
        this.columnSet = columnSet;
    }
}
