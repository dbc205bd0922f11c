package com.inet.pdfc.filter.baselinetable.structure;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.StyledLabelConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.baselinetable.BaselineTablePlugin;
import com.inet.pdfc.filter.baselinetable.model.scan.TableModelBuilder;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.server.structure.PDFCProfileStructureProvider;
import com.inet.pdfc.util.EnumParser;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds the baseline-table filter options to the compare profile's filter-optimizing property group
 * and writes changes back into that profile. It adds no groups, categories or property groups of
 * its own.
 */
public class BaselineTableStructureProvider extends AbstractStructureProvider
{
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> configGroups, boolean isAdvanced,
                             @Nonnull ConfigStructureSettings configSettings )
    {
        // Nothing to do
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> configCategories,
                                 @Nonnull String groupKey,
                                 boolean isAdvanced,
                                 @Nonnull ConfigStructureSettings configSettings )
    {
        // Nothing to do
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        return null; //No CategoryIcon
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups,
                                     @Nonnull String categoryKey,
                                     boolean isAdvanced,
                                     @Nonnull ConfigStructureSettings configSettings )
    {
        // Nothing to do
    }

    /**
     * Only the filter-optimizing group is filled. Any other group key adds nothing.
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties,
                                 @Nonnull String propertyGroupKey,
                                 boolean isAdvanced,
                                 @Nonnull ConfigStructureSettings configSettings )
    {
        switch( propertyGroupKey )
        {
            case "propertygroup.pdfccompareconfig.filteroptimizing":
                ProfilePersistence configurationPersistence = PDFCProfileStructureProvider.getConfigurationPersistence( configSettings );
                // Without a persistence for these settings, a fresh DefaultProfile is used so the
                // options still appear with default values.
                DefaultProfile profile = configurationPersistence != null ? configurationPersistence.getProfile() : new DefaultProfile();

                String filterKey = BaselineTablePlugin.FILTER_KEY.getKey();
                // The filter switch has no profile entry of its own. It is on exactly when
                // "BASELINETABLE" is in the FILTERS list.
                String value = Boolean.toString( EnumParser.isInList( "BASELINETABLE", profile.getString( PDFCProperty.FILTERS ) ) );
                // The order values 400, 401, 402 and 403 place the TATR checkbox (402) between the
                // header option and the ID column select, even though it is added last.
                configProperties.add( new BooleanConfigProperty( 400, filterKey, translate( configSettings, filterKey ),
                                                                 null, translate( configSettings, filterKey + ".tooltip" ),
                                                                 value ) );

                String headerKey = BaselineTablePlugin.HEADER_KEY.getKey();
                String ignoreRepeatingHeader = profile.getString( BaselineTablePlugin.TABLE_IGNORE_REPEATING_HEADER );

                BooleanConfigProperty property = new BooleanConfigProperty( 401, headerKey, translate( configSettings, headerKey ),
                                                                            null, translate( configSettings,
                                                                                             headerKey + ".tooltip" ),
                                                                            ignoreRepeatingHeader );
                // Level 1 nests the option under the filter switch.
                property.setLevel( 1 );
                configProperties.add( property );

                // The option keys "true", "false" and "auto" are the exact strings stored in
                // TABLE_ID_COLUMN by save.
                List<LocalizedKey> selectOptions = new ArrayList<>();
                selectOptions.add( new LocalizedKey( Boolean.TRUE.toString(), translate( configSettings, "pdfc.filter.table_id_column.true" ) ) );
                selectOptions.add( new LocalizedKey( Boolean.FALSE.toString(), translate( configSettings, "pdfc.filter.table_id_column.false" ) ) );
                selectOptions.add( new LocalizedKey( "auto", translate( configSettings, "pdfc.filter.table_id_column.auto" ) ) );

                String configPropertyValue = profile.getString( BaselineTablePlugin.TABLE_ID_COLUMN );
                // A missing or empty stored value falls back to the key's default, so the select
                // always shows one of its options.
                if( configPropertyValue == null || configPropertyValue.isEmpty() )
                {
                    configPropertyValue = BaselineTablePlugin.TABLE_ID_COLUMN_KEY.getDefault();
                }

                configProperties.add( new SelectConfigProperty(
                        403,
                        BaselineTablePlugin.TABLE_ID_COLUMN_KEY.getKey(),
                        getDefaultType( BaselineTablePlugin.TABLE_ID_COLUMN_KEY ),
                        translate( configSettings, BaselineTablePlugin.TABLE_ID_COLUMN_KEY.getKey() ),
                        configPropertyValue,
                        translate( configSettings, BaselineTablePlugin.TABLE_ID_COLUMN_KEY.getKey() + ".tooltip" ),
                        selectOptions
                ) );

                // An IllegalArgumentException thrown by the "tatr" lookup or the steps after it is
                // swallowed. The TATR checkbox and its status label are then left out while the
                // other options remain.
                try
                {
                    TableModelBuilder builder = ServerPluginManager.getInstance().getSingleInstanceByName( TableModelBuilder.class,
                                                                                                           "tatr", false );

                    String tatrKey = BaselineTablePlugin.TATR_KEY.getKey();
                    String useTATR = profile.getString( BaselineTablePlugin.TABLE_USE_TATR );

                    BooleanConfigProperty tatrProperty = new BooleanConfigProperty(
                            402, tatrKey, translate( configSettings, tatrKey ), null,
                            translate( configSettings, tatrKey + ".tooltip" ), useTATR
                    );
                    tatrProperty.setLevel( 1 );

                    // The checkbox appears only while the builder is active. With no status
                    // everyone sees it. With a status only administrators see it, together with a
                    // warning label. Other users see neither.
                    if( builder.isActiveInConfig() )
                    {
                        String status = builder.getStatus();
                        if( status == null )
                        {
                            configProperties.add( tatrProperty );
                        }
                        else if( SystemPermissionChecker.isAdministrator() )
                        {
                            configProperties.add( tatrProperty );
                            Set<StyledLabelConfigProperty.Style> styleSet = new HashSet<>();
                            styleSet.add( StyledLabelConfigProperty.Style.warning );
                            // The order value 522 places the warning after the filter options
                            // added here.
                            configProperties.add( new StyledLabelConfigProperty( styleSet, 522,
                                                                                 tatrKey + ".status",
                                                                                 status ) );
                        }
                    }
                }
                catch( IllegalArgumentException ignored )
                {
                } // nothing to do

                break;
        }
    }

    /**
     * Returns SAVE for the four keys handled here and NONE for any other key or when no profile
     * persistence is available. The profile is persisted only when the stored value actually
     * changes.
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings configSettings )
    {
        if( BaselineTablePlugin.FILTER_KEY.getKey().equals( key ) )
        {
            ProfilePersistence configurationPersistence = PDFCProfileStructureProvider.getConfigurationPersistence( configSettings );
            if( configurationPersistence == null )
            {
                return ConfigStructure.SaveState.NONE;
            }
            DefaultProfile profile = configurationPersistence.getProfile();
            // Boolean.valueOf yields true only for "true" in any case. Null or any other text
            // turns the filter off.
            boolean newValue = Boolean.valueOf( value );
            String filters = profile.getString( PDFCProperty.FILTERS );
            if( newValue != EnumParser.isInList( "BASELINETABLE", filters ) )
            {
                // Adds or removes "BASELINETABLE" in the FILTERS list and leaves the other entries
                // in place.
                EnumParser.modifyListProperty( PDFCProperty.FILTERS, "BASELINETABLE", newValue, profile );
                saveProfile( configurationPersistence );
            }
            return ConfigStructure.SaveState.SAVE;
        }
        if( BaselineTablePlugin.HEADER_KEY.getKey().equals( key ) )
        {
            ProfilePersistence configurationPersistence = PDFCProfileStructureProvider.getConfigurationPersistence( configSettings );
            if( configurationPersistence == null )
            {
                return ConfigStructure.SaveState.NONE;
            }
            DefaultProfile profile = configurationPersistence.getProfile();

            boolean newValue = Boolean.valueOf( value );
            if( newValue != profile.getBool( BaselineTablePlugin.TABLE_IGNORE_REPEATING_HEADER ) )
            {
                // The comparison uses the parsed boolean, but the raw string is stored. For
                // example, "TRUE" is stored as "TRUE".
                profile.putValue( BaselineTablePlugin.TABLE_IGNORE_REPEATING_HEADER, value );
                saveProfile( configurationPersistence );
            }
            return ConfigStructure.SaveState.SAVE;
        }
        if( BaselineTablePlugin.TATR_KEY.getKey().equals( key ) )
        {
            ProfilePersistence configurationPersistence = PDFCProfileStructureProvider.getConfigurationPersistence( configSettings );
            if( configurationPersistence == null )
            {
                return ConfigStructure.SaveState.NONE;
            }
            DefaultProfile profile = configurationPersistence.getProfile();

            boolean newValue = Boolean.valueOf( value );
            if( newValue != profile.getBool( BaselineTablePlugin.TABLE_USE_TATR ) )
            {
                profile.putValue( BaselineTablePlugin.TABLE_USE_TATR, value );
                saveProfile( configurationPersistence );
            }
            return ConfigStructure.SaveState.SAVE;
        }
        else if( BaselineTablePlugin.TABLE_ID_COLUMN_KEY.getKey().equals( key ) )
        {
            ProfilePersistence configurationPersistence = PDFCProfileStructureProvider.getConfigurationPersistence( configSettings );
            if( configurationPersistence == null )
            {
                return ConfigStructure.SaveState.NONE;
            }
            DefaultProfile profile = configurationPersistence.getProfile();

            String configPropertyValue = profile.getString( BaselineTablePlugin.TABLE_ID_COLUMN );

            // A null value changes nothing, yet SAVE is still returned.
            if( value != null && !value.equals( configPropertyValue ) )
            {
                profile.putValue( BaselineTablePlugin.TABLE_ID_COLUMN, value );
                saveProfile( configurationPersistence );
            }
            return ConfigStructure.SaveState.SAVE;
        }
        return ConfigStructure.SaveState.NONE;
    }

    /**
     * Persists the profile for the current user account. An IOException is only logged, so the
     * calling save still reports SAVE.
     */
    protected void saveProfile( ProfilePersistence persistence )
    {
        ProfilePersistenceManager pm = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
        try
        {
            pm.save( persistence, UserManager.getInstance().getCurrentUserAccountID() );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
        }
    }

    @Override
    public void validate( @Nullable String categoryKey,
                          @Nonnull ArrayList<ConfigValidationMsg> validationMessages,
                          @Nonnull ArrayList<ConfigConditionAction> resultConditionActions,
                          @Nonnull ConfigStructureSettings configSettings )
    {
        // Nothing to do
    }

    /**
     * Header handling and the ID column are enabled only while the filter switch is true. The TATR
     * checkbox follows the same builder checks as addPropertiesTo, so conditions exist only for
     * options that were actually added.
     */
    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> configConditions,
                                 @Nonnull String categoryKey,
                                 boolean isAdvanced,
                                 @Nonnull ConfigStructureSettings configSettings )
    {
        if( categoryKey.equals( "category.compare.configuration" ) )
        {
            ConditionGenerator cg = new ConditionGenerator();
            ConfigCondition condition = cg.createCondition().property( BaselineTablePlugin.FILTER_KEY.getKey() ).equals().value( true );
            ConfigConditionAction enableActionFor = cg.enableActionFor( condition, BaselineTablePlugin.HEADER_KEY.getKey() );

            configConditions.add( enableActionFor );
            configConditions.add( cg.enableActionFor( condition, BaselineTablePlugin.TABLE_ID_COLUMN_KEY.getKey() ) );
            try
            {
                TableModelBuilder builder = ServerPluginManager.getInstance().getSingleInstanceByName( TableModelBuilder.class,
                                                                                                       "tatr", false );
                if( builder.isActiveInConfig() )
                {
                    String status = builder.getStatus();
                    if( status == null )
                    {
                        configConditions.add(
                                cg.enableActionFor( condition, BaselineTablePlugin.TATR_KEY.getKey() )
                        );
                    }
                    else if( SystemPermissionChecker.isAdministrator() )
                    {
                        // With a builder status set, administrators see the checkbox but it stays
                        // disabled.
                        configConditions.add(
                                cg.enableActionFor( cg.alwaysFalse(), BaselineTablePlugin.TATR_KEY.getKey() )
                        );
                    }
                }
            }
            catch( IllegalArgumentException ignored ){}
        }
    }

    @Override
    public String getApplicationKey()
    {
        return "PDFC";
    }
}
