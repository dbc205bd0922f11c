/*
 * Shows the area filter's settings in the compare configuration structure and writes edits back to
 * the stored profile. addPropertiesTo reads the current profile and builds three entries: the
 * filter on/off flag, the include flag and the area text. save matches an edited key against the
 * filter key, the include key and each key of CONFIGTOPROPERTY. It changes the profile only when
 * the value differs, persists it through saveProfile, and passes any other key to the superclass.
 * validate checks each mapped value through FilterUtils, and addConditionsTo enables the mapped
 * properties and the include flag only while the filter flag is true.
 */
package com.inet.pdfc.filter.area.structure;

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
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.area.FilterAreaPlugin;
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
 * Adds the area filter properties to the compare configuration dialog and
 * stores their changes in the profile.
 */
public class AreaFilterStructureProvider extends AbstractStructureProvider {

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> set, boolean b, @Nonnull ConfigStructureSettings configStructureSettings )
    {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> set, @Nonnull String s, boolean b,
                                 @Nonnull ConfigStructureSettings configStructureSettings )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( @Nonnull String s )
    {
        // This provider adds no categories of its own, so it supplies no icon for any category
        // name.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> set, @Nonnull String s, boolean b,
                                     @Nonnull ConfigStructureSettings configStructureSettings )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroup, boolean b,
                                 @Nonnull ConfigStructureSettings configStructureSettings )
    {
        // Only the filteroptimizing property group receives entries; any other group name leaves
        // the set untouched.
        switch( propertyGroup )
        {
            // compare options
            case "propertygroup.pdfccompareconfig.filteroptimizing":

                ProfilePersistence configurationPersistence = PDFCProfileStructureProvider.getConfigurationPersistence(configStructureSettings);
                // Without a persistence for these settings, a new DefaultProfile supplies the
                // values shown, so the dialog still gets three entries.
                DefaultProfile profile = configurationPersistence != null ? configurationPersistence.getProfile() : new DefaultProfile();

                String key = FilterAreaPlugin.FILTER_KEY.getKey();
                // The filter flag has no key of its own in the profile: it is "true" exactly when
                // "AREA" is an entry of the FILTERS list, and "false" otherwise.
                String value = Boolean.toString( EnumParser.isInList( "AREA", profile.getString(PDFCProperty.FILTERS) ) );
                BooleanConfigProperty include =
                    new BooleanConfigProperty( 720, key,
                                               "Boolean",
                                               translate( configStructureSettings, key ),
                                               null,
                                               translate( configStructureSettings, key + ".tooltip" ),
                                               value );
                configProperties.add( include );
                key = FilterAreaPlugin.AREA_INCLUDE_KEY.getKey() ;
                // The include flag is shown as the raw profile string, which save later compares
                // through getBool.
                value = profile.getString(FilterAreaPlugin.AREA_INCLUDE);
                BooleanConfigProperty direction =
                    new BooleanConfigProperty( 721, key,
                                               "Boolean",
                                               translate( configStructureSettings, key ),
                                               null,
                                               translate( configStructureSettings, key + ".tooltip" ),
                                               value );
                direction.setLevel( 1 );
                configProperties.add( direction );

                ConfigProperty property;
                key = FilterAreaPlugin.AREA_KEY.getKey() ;
                // The area text is shown unchanged from the profile's AREA value.
                value = profile.getString(FilterAreaPlugin.AREA);
                property =
                    new ConfigProperty( 723, key,
                                        "SimpleText",
                                        translate( configStructureSettings, key ), value,
                                        translate( configStructureSettings, key + ".tooltip" ), "0" );
                configProperties.add( property );
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings settings )
    {
        // Enabling or disabling the filter edits the FILTERS list rather than a single value, by
        // adding or removing the "AREA" entry.
        if( FilterAreaPlugin.FILTER_KEY.getKey().equals(key) ) {
            // modify filter area property
            ProfilePersistence configurationPersistence = PDFCProfileStructureProvider.getConfigurationPersistence(settings);
            DefaultProfile profile = configurationPersistence.getProfile();
            // Boolean.valueOf yields true only for "true" in any letter case, so null or any other
            // text turns the filter off.
            Boolean newValue = Boolean.valueOf( value );
            String property = profile.getString(PDFCProperty.FILTERS);
            // The profile is modified and written only when the requested state differs from the
            // current list membership, so an unchanged value costs no disk write.
            if( newValue != EnumParser.isInList( "AREA", property ) )
            {
                EnumParser.modifyListProperty(PDFCProperty.FILTERS, "AREA", newValue, profile);
                saveProfile( configurationPersistence );
            }
            // SAVE is reported whether or not anything was written.
            return ConfigStructure.SaveState.SAVE;

        }

        if( FilterAreaPlugin.AREA_INCLUDE_KEY.getKey().equals( key ) )
        {
            ProfilePersistence configurationPersistence = PDFCProfileStructureProvider.getConfigurationPersistence(settings);
            DefaultProfile profile = configurationPersistence.getProfile();
            // Here the comparison parses the new text and reads the stored flag as a boolean, so
            // "TRUE" against a stored true causes no write.
            if( Boolean.valueOf( value ) != profile.getBool( FilterAreaPlugin.AREA_INCLUDE ) )
            {
                profile.putValue( FilterAreaPlugin.AREA_INCLUDE, value );
                saveProfile( configurationPersistence );
            }
            return ConfigStructure.SaveState.SAVE;
        }

        // Each mapped config key is tried in turn; the first key whose name matches decides the
        // profile property, and the method returns at once.
        for( ConfigKey border : FilterAreaPlugin.CONFIGTOPROPERTY.keySet() )
        {
            if( border.getKey().equals( key ) )
            {
                PDFCProperty pdfcProperty = FilterAreaPlugin.CONFIGTOPROPERTY.get( border );

                ProfilePersistence configurationPersistence = PDFCProfileStructureProvider.getConfigurationPersistence(settings);
                DefaultProfile profile = configurationPersistence.getProfile();
                // Values are compared as exact strings, so only text that differs from the stored
                // one triggers putValue and a save.
                if( !profile.getString(pdfcProperty).equals( value ) )
                {
                    profile.putValue( pdfcProperty, value );
                    saveProfile( configurationPersistence );
                }
                return ConfigStructure.SaveState.SAVE;
            }
        }

        // Keys handled by none of the checks above are left to the superclass.
        return super.save( key, value, settings );
    }

    /**
     *
     * @param configurationPersistence not null
     */
    private void saveProfile( ProfilePersistence configurationPersistence )
    {
        // The manager instance is looked up on every save instead of being kept in a field.
        ProfilePersistenceManager profilePersistenceManager =
            PluginManager.getSingleInstance( ProfilePersistenceManager.class );
        try
        {
            // The profile is stored under the account ID of the user currently signed in.
            profilePersistenceManager.save( configurationPersistence, UserManager.getInstance().getCurrentUserAccountID() );
        }
        catch( IOException e )
        {
            // An IOException is only logged and not passed on, so the callers in save still return
            // SAVE after a failed write.
            PDFCCore.LOGGER_CORE.error( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nullable String s, @Nonnull ArrayList<ConfigValidationMsg> arrayList,
                          @Nonnull ArrayList<ConfigConditionAction> arrayList2,
                          @Nonnull ConfigStructureSettings configStructureSettings )
    {
        // Every mapped key is checked against the value currently held in the settings, not in the
        // profile. The first String argument and the condition list play no part here.
        for( ConfigKey key : FilterAreaPlugin.CONFIGTOPROPERTY.keySet() )
        {
            // A non-null message from FilterUtils means the value is rejected for the "AREAFILTER"
            // filter type.
            String errorMessage = FilterUtils.getErrorMessage("AREAFILTER", configStructureSettings.getValue( key ) );
            if( errorMessage != null )
            {
                // Each rejected key gets its own Invalid message bound to that key, so several
                // fields can be marked at once.
                arrayList.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                        errorMessage,
                                                        key ) );
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addConditionsTo( List<ConfigConditionAction> actions, String categoryKey, boolean isAdvanced,
                                 ConfigStructureSettings object )
    {
        // Conditions are only added for the compare configuration category; other categories leave
        // the list unchanged.
        if( categoryKey.equals( "category.compare.configuration" ) )
        {

            ConditionGenerator cg = new ConditionGenerator();
            // The condition holds while the value of the filter flag equals Boolean.TRUE.
            ConfigCondition containsTablesCondition = cg.createCondition().property( FilterAreaPlugin.FILTER_KEY.getKey() ).equals().value( Boolean.TRUE );
            for( ConfigKey key : FilterAreaPlugin.CONFIGTOPROPERTY.keySet() )
            {
                // Each mapped property is made editable only while the filter flag is on.
                actions.add( cg.enableActionFor( containsTablesCondition, key ) );
            }
            // The include flag is not part of CONFIGTOPROPERTY, so it needs its own enable action
            // under the same condition.
            actions.add( cg.enableActionFor( containsTablesCondition, FilterAreaPlugin.AREA_INCLUDE_KEY ) );
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getApplicationKey()
    {
        // The fixed key "PDFC" binds this provider to that application's configuration structure.
        return "PDFC";
    }

}
