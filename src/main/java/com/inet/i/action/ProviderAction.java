package com.inet.i.action;

/**
 * Action with a menu name and an action list provider class.
 */
public abstract class ProviderAction extends Button {

    /**
     * Property key for {@link java.util.Properties}.
     */
    public static final String ACTION_LIST_PROVIDER_KEY = "actionListProviderClass";

    private final String       menuName;

    /**
     * 0 means no key assigned.
     */
    private char               key                      = 0;

    /**
     * Create the action.
     *
     * @param name the name of the action
     * @param description a description
     * @param menuName the name of the menu
     * @param text the visible name of the action
     * @param iconPath the relative path for the icon
     */
    public ProviderAction( String name, String description, String menuName, String text, String iconPath ) {
        super( name, description, text, iconPath );
        this.menuName = menuName;
    }

    /**
     * Set a ActionListProvider as {@link Button#putProperty(String, String)}.
     * 
     * @param providerClass the class name of the provider
     */
    public void setActionListProvider( String providerClass ) {
        // Stored in the Button properties, so it also shows in getProperties. A null providerClass
        // throws NullPointerException.
        putProperty( ACTION_LIST_PROVIDER_KEY, providerClass );
    }

    /**
     * Return the ActionListProvider class.
     * 
     * @return the class name
     */
    public String getActionListProvider() {
        // Null when no provider was set, because getProperties then returns an empty set.
        return getProperties().getProperty( ACTION_LIST_PROVIDER_KEY );
    }

    /**
     * Return the menu name.
     *
     * @return the menu name
     */
    public String getMenuName() {
        return menuName;
    }

    /**
     * Get the key that is used as key equivalent. The default is that no key is assigned.
     *
     * @return the key
     */
    public char getKey() {
        return key;
    }

    /**
     * Set a key
     *
     * @param key the key
     */
    public void setKey( char key ) {
        this.key = key;
    }
}
