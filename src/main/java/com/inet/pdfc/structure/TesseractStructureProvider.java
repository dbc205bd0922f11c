/*
 * Adds the Tesseract command path and language folder to the configuration structure. It puts the
 * group "group.tesseract" under the category "categorie.tesseract" and the two OcrUsage keys
 * inside that group. On save it stores those keys itself and passes all other keys to the base
 * class.
 */
package com.inet.pdfc.structure;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.pdfc.ocr.OcrUsage;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

/**
 * Adds the Tesseract command and the folder of its language files to the Tesseract category of the
 * configuration.
 */
public class TesseractStructureProvider extends AbstractStructureProvider
{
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
        if( "categorie.tesseract".equals( category ) )
        {
            // The group's title is the translation of its key through the settings.
            groups.add( new ConfigPropertyGroup( 100, "group.tesseract", translate( settings, "group.tesseract" ) ) );
        }
    }

    @Override
    public void addPropertiesTo( Set<ConfigProperty> properties, String group, boolean advanced, ConfigStructureSettings settings )
    {
        if( "group.tesseract".equals( group ) )
        {
            // Command first, then language folder; addPropertiesTo adds nothing for any other
            // group.
            addTo( properties, OcrUsage.PATHTESSERACT, settings );
            addTo( properties, OcrUsage.PATHLANGUAGE, settings );
        }
    }

    @Override
    public void validate( String category, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> conditions, ConfigStructureSettings settings )
    {
        // any command and folder is accepted, the OCR check reports a wrong one
    }

    @Override
    public ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings settings )
    {
        // Only the two OcrUsage keys are handled here, matched by their exact key strings.
        if( OcrUsage.PATHTESSERACT.getKey().equals( key ) || OcrUsage.PATHLANGUAGE.getKey().equals( key ) )
        {
            // Empty values become null: saving "" for either key calls settings.save with null,
            // never with an empty string.
            settings.save( key, value == null || value.isEmpty() ? null : value );
            return ConfigStructure.SaveState.SAVE;
        }
        // Every other key goes to the base class unchanged.
        return super.save( key, value, settings );
    }
}
