// Stand-in for the platform's interface com.inet.config.structure.provider.ConfigStructureProvider (the maker's platform is not served by any registry).
package com.inet.config.structure.provider;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.lib.list.PairList;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * An extension that adds groups, categories and properties to the configuration structure of the host, validates
 * and saves their values.
 */
public interface ConfigStructureProvider {

    /**
     * @param target the groups
     * @param advanced true for the advanced view
     * @param settings the settings of the client
     */
    void addGroupsTo( Set<ConfigGroup> target, boolean advanced, ConfigStructureSettings settings );

    /**
     * @param target the categories
     * @param group the key of the group
     * @param advanced true for the advanced view
     * @param settings the settings of the client
     */
    void addCategoriesTo( Set<ConfigCategory> target, String group, boolean advanced, ConfigStructureSettings settings );

    /**
     * @param categoryKey the key of a category
     * @return the icon of the category or null
     */
    URL getCategoryIcon( String categoryKey );

    /**
     * @param target the property groups
     * @param category the key of the category
     * @param advanced true for the advanced view
     * @param settings the settings of the client
     */
    void addPropertyGroupsTo( Set<ConfigPropertyGroup> target, String category, boolean advanced, ConfigStructureSettings settings );

    /**
     * @param target the properties
     * @param propertyGroup the key of the property group
     * @param advanced true for the advanced view
     * @param settings the settings of the client
     */
    void addPropertiesTo( Set<ConfigProperty> target, String propertyGroup, boolean advanced, ConfigStructureSettings settings );

    /**
     * @param conditions the conditions
     * @param category the key of the category
     * @param advanced true for the advanced view
     * @param settings the settings of the client
     */
    void addConditionsTo( List<ConfigConditionAction> conditions, String category, boolean advanced, ConfigStructureSettings settings );

    /**
     * @param category the key of the category, null for all
     * @param messages receives the messages
     * @param conditions the conditions of the category
     * @param settings the settings of the client with the changed values
     */
    void validate( String category, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> conditions, ConfigStructureSettings settings );

    /**
     * @param key the key of the value
     * @param value the changed value
     * @param settings the settings of the client
     * @return the state after saving
     */
    ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings settings );

    /**
     * @param advanced true for the advanced view
     * @param settings the settings of the client
     * @return the categories that are not shown, as pairs of the key of the group and the key of the category; null
     *         for none
     */
    default PairList<String, String> getCategoryVetoes( boolean advanced, ConfigStructureSettings settings ) {
        return null;
    }
}
