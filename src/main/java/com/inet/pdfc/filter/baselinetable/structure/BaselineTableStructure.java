/*
 * Adds two boolean options to the compare configuration's filter-optimizing property group: one
 * switches the BASELINETABLE entry in the profile's filter list, the other stores the
 * ignore-repeating-header setting. Values are read from the profile of the current configuration
 * persistence, and `save` writes a changed value back into that profile before storing it for the
 * current user. A condition enables the header option only while the filter option is true. The
 * group, category, property-group and validation hooks add nothing.
 */
package com.inet.pdfc.filter.baselinetable.structure;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.baselinetable.BaselineTablePlugin;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.server.structure.PDFCProfileStructureProvider;
import com.inet.pdfc.util.EnumParser;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The structure for the baseline table settings in the compare configuration.
 */
public class BaselineTableStructure extends AbstractStructureProvider
{

    /**
     * Adds no groups; this provider contributes only properties, a save handler and a condition.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> set, boolean isAdd, @Nonnull ConfigStructureSettings settings )
    {
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> set, @Nonnull String group, boolean isAdd,
                                 @Nonnull ConfigStructureSettings settings )
    {
    }

    /**
     * No categories are added, so there is no icon to return.
     */
    @Override
    public URL getCategoryIcon( @Nonnull String key )
    {
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> set, @Nonnull String category, boolean isAdd,
                                     @Nonnull ConfigStructureSettings settings )
    {
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> set, @Nonnull String propertyGroup, boolean isAdd,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // Only this one property group gets options; any other key adds nothing to the set.
        switch( propertyGroup )
        {

            case "propertygroup.pdfccompareconfig.filteroptimizing":
                // When no persistence is available, a new DefaultProfile supplies the shown
                // values, so the options display that profile's values.
                ProfilePersistence configurationPersistence = PDFCProfileStructureProvider.getConfigurationPersistence( settings );
                DefaultProfile profile = configurationPersistence != null ? configurationPersistence.getProfile()
                                : new DefaultProfile();

                String BASELINETABLE_KEY = BaselineTablePlugin.FILTER_KEY.getKey();
                // The checkbox is derived from list membership rather than a stored boolean: a
                // FILTERS string containing BASELINETABLE yields "true", otherwise "false".
                String BASELINETABLE_VALUE = Boolean.toString( EnumParser.isInList( "BASELINETABLE", profile.getString( PDFCProperty.FILTERS ) ) );
                set.add( new BooleanConfigProperty( 510, BASELINETABLE_KEY, "Boolean", translate( settings, BASELINETABLE_KEY ), null, translate( settings, BASELINETABLE_KEY + ".tooltip" ), BASELINETABLE_VALUE ) );

                String HEADER_KEY = BaselineTablePlugin.HEADER_KEY.getKey();
                String HEADER_VALUE = profile.getString( BaselineTablePlugin.TABLE_IGNORE_REPEATING_HEADER );
                // Sort orders 510 and 520 place the header option directly after the filter
                // option.
                BooleanConfigProperty hProperty = new BooleanConfigProperty( 520, HEADER_KEY, "Boolean", translate( settings, HEADER_KEY ), null, translate( settings,
                                                                                                                                                                                              HEADER_KEY + ".tooltip" ), HEADER_VALUE );
                // Level 1 shows the header option nested under the filter option whose condition
                // enables it.
                hProperty.setLevel( 1 );
                set.add( hProperty );
        }
    }

    @Override
    public ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings settings )
    {
        if( BaselineTablePlugin.FILTER_KEY.getKey().equals( key ) )
        {
            ProfilePersistence configurationPersistence = PDFCProfileStructureProvider.getConfigurationPersistence( settings );
            // Without a persistence there is no profile to change, so the base implementation
            // decides.
            if( configurationPersistence == null )
            {
                return super.save( key, value, settings );
            }
            DefaultProfile profile = configurationPersistence.getProfile();
            // Boolean.valueOf treats anything but a case-insensitive "true", including null, as
            // false.
            Boolean currentValue = Boolean.valueOf( value );
            String MY_PROPERTY = "BASELINETABLE";
            String activeFiltersString = profile.getString( PDFCProperty.FILTERS );
            boolean usePlugin = EnumParser.isInList( MY_PROPERTY, activeFiltersString );
            // The list is rewritten and stored only when the requested state differs; for example
            // "true" with BASELINETABLE already listed skips the write but still reports SAVE.
            if( currentValue.booleanValue() != usePlugin )
            {
                EnumParser.modifyListProperty( PDFCProperty.FILTERS, MY_PROPERTY, currentValue, profile );
                saveProfile( configurationPersistence );
            }
            return ConfigStructure.SaveState.SAVE;
        }
        if( BaselineTablePlugin.HEADER_KEY.getKey().equals( key ) )
        {
            ProfilePersistence configurationPersistence = PDFCProfileStructureProvider.getConfigurationPersistence( settings );
            if( configurationPersistence == null )
            {
                return super.save( key, value, settings );
            }
            DefaultProfile profile = configurationPersistence.getProfile();
            Boolean currentValue = Boolean.valueOf( value );
            // The stored string is read as a boolean here so that, for example, an unchanged
            // "false" does not trigger a write.
            boolean isset = profile.getBool( BaselineTablePlugin.TABLE_IGNORE_REPEATING_HEADER );
            if( currentValue.booleanValue() != isset )
            {
                // The raw submitted string is stored, and the add step later reads it back
                // unchanged as the option's value.
                profile.putValue( BaselineTablePlugin.TABLE_IGNORE_REPEATING_HEADER, value );
                saveProfile( configurationPersistence );
            }
            return ConfigStructure.SaveState.SAVE;
        }
        // Keys other than the two options are handled by the base implementation.
        return super.save( key, value, settings );
    }

    /**
     * Save the profile in the user settings
     */
    protected void saveProfile( ProfilePersistence configurationPersistence )
    {
        // Stores the profile under the current user's account ID; an IOException is only logged,
        // so callers still return SAVE after a failed write.
        ProfilePersistenceManager profileManager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
        try
        {
            profileManager.save( configurationPersistence, UserManager.getInstance().getCurrentUserAccountID() );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
        }
    }

    /**
     * Adds no validation messages or actions for these options.
     */
    @Override
    public void validate( @Nullable String propertyGroup, @Nonnull ArrayList<ConfigValidationMsg> set,
                          @Nonnull ArrayList<ConfigConditionAction> settings, @Nonnull ConfigStructureSettings config )
    {
    }

    @Override
    public void addConditionsTo( List<ConfigConditionAction> actions, String propertyGroup, boolean isAdd, ConfigStructureSettings settings )
    {
        // The condition is registered only when asked for the compare configuration category.
        if( propertyGroup.equals( "category.compare.configuration" ) )
        {
            final ConditionGenerator conditionGenerator = new ConditionGenerator();

            // Builds the rule "filter option equals true", which enables the header option and
            // thus ties it to the filter switch.
            actions.add( conditionGenerator.enableActionFor(
                                                             conditionGenerator.createCondition().property( BaselineTablePlugin.FILTER_KEY.getKey() ).equals().value( Boolean.TRUE ),
                                                             BaselineTablePlugin.HEADER_KEY.getKey() ) );

        }
    }


    @Override
    public String getApplicationKey()
    {
        // Ties this structure to the PDFC application's configuration.
        return "PDFC";
    }

}
