package com.inet.pdfc.filter.page.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.page.FilterPageRangePlugin;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.server.structure.PDFCProfileStructureProvider;
import com.inet.pdfc.util.EnumParser;
import com.inet.pdfc.util.FilterUtils;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Special structure provider to determine the page range of the documents.
 * <p>
 * This is an additional structure provider which does not exist in all products. It is linked to the
 * {@link PDFCProfileStructureProvider}, with {@link #getApplicationKey()} it add this to the existing key and therefore it can
 * return the property {@link FilterPageRangePlugin#FILTER_KEY} below the existing filter property group although it originally
 * have another group key.
 *
 */
public class PageRangeStructureProvider extends AbstractStructureProvider
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean forAdvancedSettings,
                             @Nonnull ConfigStructureSettings settings )
    {
        // add nothing as this structure provider provides no own group -> inherit group from #getApplicationKey()
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String group, boolean forAdvancedSettings,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // add nothing as this structure provider provides no own category -> inherit category from  #getApplicationKey()
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        return null;// a category can not exist if we did not add one before by intention
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> groups, @Nonnull String categoryKey,
                                     boolean forAdvancedSettings, @Nonnull ConfigStructureSettings settings )
    {
        // add nothing as this structure provider provides no own property group below its categories
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroupKey,
                                 boolean forAdvancedSettings, @Nonnull ConfigStructureSettings settings )
    {
        switch (propertyGroupKey) // since Java 7 this uses the underlying equals-method of Strings down here
        {
            // Only the filter group gets the checkbox and both range fields. Any other group key
            // adds nothing.
            case "propertygroup.pdfccompareconfig.filteroptimizing":
                String type = "SimpleText";
                DefaultProfile profile;
                // Without a persistence in the settings, the fields show the values of a fresh
                // DefaultProfile.
                ProfilePersistence configurationPersistence = PDFCProfileStructureProvider.getConfigurationPersistence(settings);
                if (configurationPersistence != null)
                {
                    profile = configurationPersistence.getProfile();
                }
                else
                {
                    profile = new DefaultProfile();
                }

                String key = FilterPageRangePlugin.FILTER_KEY.getKey();
                // The checkbox starts from whether PAGERANGE is in the profile's filter list, not
                // from FILTER_KEY's own default of TRUE.
                String defaultValue = Boolean.toString(EnumParser.isInList(FilterPageRangePlugin.EXTENSION_NAME, profile.getString(PDFCProperty.FILTERS)));
                properties.add(new BooleanConfigProperty( 710,
                                          key,
                                          "Boolean",
                                          translate(settings, key),
                                          null,
                                          translate(settings, key + ".tooltip"), // NOI18N
                                          defaultValue
                ));

                key = FilterPageRangePlugin.PAGERANGE1_KEY.getKey();
                // The field shows the profile value. The default "0" matches the ConfigKey
                // default.
                String value = profile.getString(FilterPageRangePlugin.PAGERANGE1);
                // Fields for FILTER
                properties.add(new ConfigProperty( 713,
                                              key,
                                              type,
                                              translate(settings, key),
                                              value,
                                              translate(settings, key + ".tooltip"), // NOI18N
                                              "0"
                ));
                key = FilterPageRangePlugin.PAGERANGE2_KEY.getKey();
                value = profile.getString(FilterPageRangePlugin.PAGERANGE2);
                // Fields for FILTER
                properties.add(new ConfigProperty( 716,
                                              key,
                                              type,
                                              translate(settings, key),
                                              value,
                                              translate(settings, key + ".tooltip"), // NOI18N
                                              "0"
                ));

                break;

            default:
                // do not add any, as this plugin gets linked to his structure provider but it is considered instead a default structure
                // provider for the group to which it was linked

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings settings )
    {
        // The checkbox has no stored value of its own. Saving it adds or removes PAGERANGE in the
        // profile's filter list, which is what PageRangeFilter.setProfile checks. Boolean.valueOf
        // treats anything but "true", ignoring case, as false.
        if (FilterPageRangePlugin.FILTER_KEY.getKey().equals(key))
        {
            ProfilePersistence configurationPersistence = PDFCProfileStructureProvider.getConfigurationPersistence(settings);
            if (configurationPersistence == null)
            {
                return super.save(key, value, settings);
            }
            DefaultProfile currentProfile = configurationPersistence.getProfile();
            Boolean enable = Boolean.valueOf(value);
            String list = currentProfile.getString(PDFCProperty.FILTERS);
            // Writes only on a real change, so an unchanged checkbox never rewrites the profile.
            if (enable != EnumParser.isInList(FilterPageRangePlugin.EXTENSION_NAME, list))
            {
                EnumParser.modifyListProperty(PDFCProperty.FILTERS, FilterPageRangePlugin.EXTENSION_NAME, enable, currentProfile);
                savePersistence(configurationPersistence);
            }
            return ConfigStructure.SaveState.SAVE;
        }
        // Range keys are stored untrimmed under their profile property. The filter trims them when
        // it reads them.
        for (ConfigKey configKey : FilterPageRangePlugin.CONFIGTOPROPERTY.keySet())
        {
            if (configKey.getKey().equals(key))
            {
                PDFCProperty<?> property = FilterPageRangePlugin.CONFIGTOPROPERTY.get(configKey);
                ProfilePersistence configurationPersistence = PDFCProfileStructureProvider.getConfigurationPersistence(settings);
                if (configurationPersistence == null)
                {
                    return super.save(key, value, settings);
                }
                DefaultProfile currentProfile = configurationPersistence.getProfile();
                if (!currentProfile.getString(property).equals(value))
                {
                    currentProfile.putValue(property, value);
                    savePersistence(configurationPersistence);
                }
                return ConfigStructure.SaveState.SAVE;
            }
        }
        // Keys this provider does not own go to the default handling.
        return super.save(key, value, settings);
    }

    /**
     * save the given profile persistence
     * 
     * @param persistence the profile persistence to save
     */
    protected void savePersistence(ProfilePersistence persistence)
    {
        // A failed write is only logged. save still reports SAVE.
        ProfilePersistenceManager mgr = PluginManager.getSingleInstance(ProfilePersistenceManager.class);
        try
        {
            mgr.save(persistence, UserManager.getInstance().getCurrentUserAccountID());
        }
        catch( IOException e )
        {
            PDFCCorePlugin.LOGGER_CORE.error(e);
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nullable String group, @Nonnull ArrayList<ConfigValidationMsg> validationMsg,
                          @Nonnull ArrayList<ConfigConditionAction> conditionActions, @Nonnull ConfigStructureSettings settings )
    {
        // validate that the ranges are valid
        for (ConfigKey key : FilterPageRangePlugin.CONFIGTOPROPERTY.keySet())
        {
            // Each range string is checked on its own, and the error is attached to that field's
            // key.
            String error = FilterUtils.getErrorMessage(FilterPageRangePlugin.EXTENSION_NAME, settings.getValue(key));
            if (error != null)
            {
                validationMsg.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, error, key));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addConditionsTo( List<ConfigConditionAction> conditionActions, String group, boolean forAdvancedSettings,
                                 ConfigStructureSettings settings )
    {
        // Ties the range fields to the checkbox, so they can be edited only while the filter is
        // enabled.
        if (group.equals("category.compare.configuration"))
        {
            ConditionGenerator gen = new ConditionGenerator();
            ConfigCondition condition = gen.createCondition().property(FilterPageRangePlugin.FILTER_KEY.getKey()).equals().value(Boolean.TRUE);
            for (ConfigKey key : FilterPageRangePlugin.CONFIGTOPROPERTY.keySet())
            {
                conditionActions.add(gen.enableActionFor(condition, key));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getApplicationKey()
    {
        // Links this provider to the PDFC profile structure, so its properties appear inside that
        // provider's groups.
        return "PDFC";
    }
}
