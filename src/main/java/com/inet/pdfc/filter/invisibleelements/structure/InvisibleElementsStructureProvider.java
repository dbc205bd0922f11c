/*
 * Contributes one boolean setting, for the invisible elements filter, to the configuration
 * structure and adds nothing else. Only addPropertiesTo does any work. When it is asked for the
 * property group "propertygroup.pdfccompareconfig.filteroptimizing", it looks up the profile
 * persistence for the given settings and translates the setting's label. It then reads the current
 * value through PDFCConfigMapper and adds a BooleanConfigProperty to the caller's set. The
 * remaining hooks add no groups, categories or property groups, produce no validation messages and
 * perform no actions, and the provider reports "PDFC" as its application key.
 */
package com.inet.pdfc.filter.invisibleelements.structure;

import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.server.structure.PDFCConfigKey;
import com.inet.pdfc.server.structure.PDFCConfigMapper;
import com.inet.pdfc.server.structure.PDFCProfileStructureProvider;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Structure provider for the invisible elements filter
 */
public class InvisibleElementsStructureProvider extends AbstractStructureProvider {

    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced,
                             @Nonnull ConfigStructureSettings settings ) {
        // Nothing to add
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings ) {
        // Nothing to add
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey ) {
        // No icon is supplied for any category key, so callers receive null.
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey, boolean advanced,
                                     @Nonnull ConfigStructureSettings settings ) {
        // Nothing to add
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings ) {
        // Any other property group key matches no case and adds nothing, so the filter switch
        // appears only in the filter optimizing group.
        switch( propertyGroupKey ) {
            case "propertygroup.pdfccompareconfig.filteroptimizing": {
                // The persistence is looked up from the same settings and handed to the mapper
                // below, which reads the current value of the setting through it.
                ProfilePersistence configurationPersistence =
                        PDFCProfileStructureProvider.getConfigurationPersistence( settings );
                String text = translate( settings,
                                         PDFCConfigKey.INVISIBLE_ELEMENTS_FILTER.getKey() );
                // The key of INVISIBLE_ELEMENTS_FILTER serves as both the property key and the
                // translation key, so the label and the stored value stay tied to the same
                // setting.
                BooleanConfigProperty property =
                        new BooleanConfigProperty( 400, PDFCConfigKey.INVISIBLE_ELEMENTS_FILTER.getKey(), "Boolean",
                                                   text, null, null,
                                                   PDFCConfigMapper.getValue( settings,
                                                                              configurationPersistence,
                                                                              PDFCConfigKey.INVISIBLE_ELEMENTS_FILTER ) );
                // Adding to the caller's set is the method's only effect; nothing is returned.
                configProperties.add( property );
            }
                break;
        }
    }

    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> conditions,
                          @Nonnull ConfigStructureSettings settings ) {
        // Nothing to validate
    }

    @Override
    public void action( String actionKey, ArrayList<ConfigValidationMsg> messages,
                        ConfigStructureSettings settings ) {
        // Nothing to do
    }

    @Override
    public String getApplicationKey() {
        // Every request for this provider's application key gets the fixed string "PDFC".
        return "PDFC";
    }
}
