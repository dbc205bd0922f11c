package com.inet.swing.configuration.view;

import java.util.HashSet;

/**
 * 
 * the filter which can be used to hide
 * 
 * <li>categories</li>
 * <li>category groups</li>
 * <li>property groups</li>
 * <li>properties</li>
 * <li>plugins</li>
 * 
 * from display
 */
public class ConfigurationFilter {

    /**
     * filtered not allowed keys
     */
    private HashSet<String> notAllowedKey = new HashSet<String>();

    /**
     * show configuring manager
     */
    private boolean configurationManagerVisible = true;

    private HashSet<String> allowedPluginCategories = new HashSet<String>();

    /**
     * Get if config manager groups should be displayed.
     * 
     * @return show config manager groups
     */
    public boolean isConfigurationManagerVisible() {
        // Defaults to true and is independent of the key set.
        return configurationManagerVisible;
    }

    /**
     * Hide or show the categorie "config manager".
     * 
     * @param configurationManagerVisible if the config manager is shown
     */
    public void setConfigurationManagerVisible(boolean configurationManagerVisible) {
        this.configurationManagerVisible = configurationManagerVisible;
    }

    /**
     * Add a not allowed key or id
     * 
     * @param key the not allowed key or id
     */
    public void addNotAllowedKey(String key) {
        // All kinds of ids share this one set, so a key added here hides every category, category
        // group, property group, property or plugin with that id. Adding a key twice has no
        // further effect.
        notAllowedKey.add(key);
    }

    /**
     * Get if a categorie is allowed to show
     * 
     * @param id the id of the categorie
     * @return if a categorie is allowed to show
     */
    public boolean isCategorieAllowed(String id) {
        // An id is allowed unless it was added. With nothing added, everything is shown, and keys
        // are never removed.
        return !notAllowedKey.contains(id);
    }

    /**
     * Get if a category group is allowed to show
     * 
     * @param id the id of the category group
     * @return if a category group is allowed to show
     */
    public boolean isCategorieGroupAllowed(String id) {
        return !notAllowedKey.contains(id);
    }

    /**
     * get if a property group is allowed
     * 
     * @param id the id of the property group
     * @return if a property group is allowed to show
     */
    public boolean isPropertyGroupAllowed(String id) {
        return !notAllowedKey.contains(id);
    }

    /**
     * get if properties are allowed
     * 
     * @param id the id of the property
     * @return if a property is allowed to show
     */
    public boolean isPropertiesAllowed(String id) {
        return !notAllowedKey.contains(id);
    }

    /**
     * get if plugins are allowed
     * 
     * @param id the id of the plugin
     * @return if a plugin is allowed to show
     */
    public boolean isPluginAllowed(String id) {
        return !notAllowedKey.contains(id);
    }

    /**
     * Allows a plugin category; once one is added, only the added categories are shown.
     *
     * @param category the key of the plugin category
     */
    public void addAllowedPluginCategory(String category) {
        allowedPluginCategories.add(category);
    }

    /**
     * @param category the key of a plugin category
     * @return true if the category is shown
     */
    public boolean isPluginCategoryAllowed(String category) {
        return isPluginAllowed(category) && (allowedPluginCategories.isEmpty() || allowedPluginCategories.contains(category));
    }
}
