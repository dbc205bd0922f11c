/*
 * Adds the export settings to the configuration structure. For the category "categorie.pdfc" it
 * adds the export property group, and for that group the footer and disclaimer properties. On save
 * it stores those two keys itself and passes all other keys to the base class. The group and
 * category hooks add nothing.
 */
package com.inet.pdfc.structure;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

/**
 * Adds the settings of the exports of the comparison results to the configuration: a footer text and a disclaimer
 * document that is appended to the exported reports.
 */
@InternalApi
public class PdfcStructureProvider extends AbstractStructureProvider
{
    /**
     * A text that is printed in the footer of the exported pages.
     */
    public static final ConfigKey KEY_EXPORT_FOOTER = new ConfigKey( "pdfc.export.footer", "", String.class );

    /**
     * The location of a document that is appended to the exported reports.
     */
    public static final ConfigKey KEY_EXPORT_DISCLAIMER = new ConfigKey( "pdfc.export.disclaimer", "", String.class );

    /**
     * The key of the property group: addPropertyGroupsTo creates the group under it, and
     * addPropertiesTo fills only a group with this key.
     */
    private static final String GROUP_EXPORT = "group.pdfc.export";

    @Override
    public void addGroupsTo( Set<ConfigGroup> groups, boolean advanced, ConfigStructureSettings settings )
    {
        // the category is added by the application
    }

    @Override
    public void addCategoriesTo( Set<ConfigCategory> categories, String group, boolean advanced, ConfigStructureSettings settings )
    {
        // the category is added by the application
    }

    @Override
    public URL getCategoryIcon( String category )
    {
        // Gives no icon of its own for any category.
        return null;
    }

    @Override
    public void addPropertyGroupsTo( Set<ConfigPropertyGroup> groups, String category, boolean advanced, ConfigStructureSettings settings )
    {
        if( "categorie.pdfc".equals( category ) )
        {
            // The group's title is the translation of its key through the settings.
            groups.add( new ConfigPropertyGroup( 200, GROUP_EXPORT, translate( settings, GROUP_EXPORT ) ) );
        }
    }

    @Override
    public void addPropertiesTo( Set<ConfigProperty> properties, String group, boolean advanced, ConfigStructureSettings settings )
    {
        if( GROUP_EXPORT.equals( group ) )
        {
            // Footer first, then disclaimer; both are String keys with an empty default.
            addTo( properties, KEY_EXPORT_FOOTER, settings );
            addTo( properties, KEY_EXPORT_DISCLAIMER, settings );
        }
    }

    @Override
    public void validate( String category, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> conditions,
                          ConfigStructureSettings settings )
    {
        // any text and location is accepted; the export reports a disclaimer that can not be read
    }

    @Override
    public ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings settings )
    {
        if( KEY_EXPORT_FOOTER.getKey().equals( key ) || KEY_EXPORT_DISCLAIMER.getKey().equals( key ) )
        {
            // An empty value is saved as null, so clearing a field never stores an empty string.
            // Example: saving "" for pdfc.export.footer calls settings.save with null.
            settings.save( key, value == null || value.isEmpty() ? null : value );
            return ConfigStructure.SaveState.SAVE;
        }
        // Keys other than these two are left to the base class.
        return super.save( key, value, settings );
    }
}
