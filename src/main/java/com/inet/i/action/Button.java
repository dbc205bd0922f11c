package com.inet.i.action;

import java.util.Properties;

/**
 * Button action with text, icon, tooltip and properties.
 */
public abstract class Button extends BaseAction implements HasIcon {

    /**
     * Special key used with {@link #putProperty(String, String)}.
     */
    public static final String SELECTABLE_TYPE = "selectableAction";

    private String             description;

    private String             text;

    private String             iconPath;

    private String             toolTip;

    private String             actionCommand;

    /**
     * False unless setSelectable is called.
     */
    private boolean            selectable;

    /**
     * Null until the first putProperty call.
     */
    private Properties         properties;

    @SuppressWarnings( "unused" )
    private Button() {
        // All fields start as null; the deserializer fills them in.
        super( null ); // for serialization
    }

    /**
     * Create an action with a default interface.
     *
     * @param name the name of the action
     * @param description the description
     * @param text a default text
     * @param iconPath a default icon path
     */
    public Button( String name, String description, String text, String iconPath ) {
        super( name );
        this.description = description;
        this.text = text;
        this.iconPath = iconPath;
    }

    /**
     * Set a tooltip.
     *
     * @param toolTip the tooltip
     */
    public void setToolTip( String toolTip ) {
        this.toolTip = toolTip;
    }

    /**
     * Set a action command.
     *
     * @param actionCommand a action command
     */
    public void setActionCommand( String actionCommand ) {
        this.actionCommand = actionCommand;
    }

    /**
     * Set if this action is a selectable action.
     *
     * @param selectable true a selectable action
     */
    public void setSelectable( boolean selectable ) {
        this.selectable = selectable;
    }

    /**
     * Return the description.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the text.
     *
     * @return the text
     */
    public String getText() {
        return text;
    }

    @Override
    public String getIconPath() {
        return iconPath;
    }

    /**
     * Return the tooltip.
     *
     * @return the tooltip if available or null
     */
    public String getToolTip() {
        return toolTip;
    }

    /**
     * Return the action command.
     *
     * @return the action command if available
     */
    public String getActionCommand() {
        return actionCommand;
    }

    /**
     * Return if this action is a selectable action.
     *
     * @return true if this action is selectable
     */
    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Add a property to this action.
     * 
     * @param key the key
     * @param value the value
     */
    public void putProperty( String key, String value ) {
        if( properties == null ) {
            properties = new Properties();
        }
        // Properties rejects null keys and values, so a null argument throws NullPointerException.
        properties.setProperty( key, value );
    }

    /**
     * Get the properties.
     * 
     * @see #putProperty(String, String)
     * @return the properties, an empty set if none were added
     */
    public Properties getProperties() {
        // With no properties added, each call returns a new empty Properties, and changes to it
        // are lost. Only putProperty stores values.
        return properties != null ? properties : new Properties();
    }
}
