/*
 * Contributes standalone-specific entries to the configuration structure: a GUI group, an
 * application category under the system category group with its icon, two property groups inside
 * that category, and their properties (a restart hint, user language, optional maximum heap memory
 * and a difference limit). Each add method receives the key of the parent level and answers only
 * for keys this provider defines, ignoring all others. The difference-limit key is shared by
 * property creation, validation and saving, where its value is also copied into the current user's
 * data. getCategoryVetoes returns fixed pairs of category-group and category keys.
 */
package com.inet.pdfc.standalone.structure;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.list.PairList;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.persistence.Persistence;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.webserver.structure.WebConfigKeys;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server side configuration builder.
 */
public class StandaloneStructureProvider extends AbstractStructureProvider
{

    /**
     * Integer-typed key whose default "1000" also becomes the property's default value shown in
     * the GUI.
     */
    private static final ConfigKey differenceLimitKey =
            new ConfigKey( "pdfc.standalone.differencelimit", "1000", Integer.class );

    /**
     * Read through get() each time the property is built, so the GUI shows the currently stored
     * value.
     */
    private static final ConfigValue<Integer> differenceLimitValue = new ConfigValue<>( differenceLimitKey );

    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        groups.add( new ConfigGroup( 150, "group.gui",
                                     translate( settings, "group.gui" ) ) );
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        switch( groupKey )
        {
            case "categorygroup.system":
                // Only the system category group receives the application category; every other
                // group key adds nothing.
                categories.add( new ConfigCategory( 200, "category.application",
                                                    translate( settings, "category.application" ),
                                                    "system-application" ) );
                break;
            default:
                break;
        }
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        switch( categoryKey )
        {
            case "category.application":
                // Resolved relative to this class's package; any other category key yields null.
                return getClass().getResource( "comparison_128.png" );
            default:
                return null;
        }
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryKey, boolean advanced,
                                     @Nonnull ConfigStructureSettings settings )
    {
        switch( categoryKey )
        {
            case "category.application":
                // Unlike the comparison group, this group is created without a translated title.
                configPropertyGroups.add( new ConfigPropertyGroup( 100, "group.gui" ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 110, "group.standalone.comparison",
                                                                   translate( settings,
                                                                              "group.standalone.comparison" ) ) );
                break;
            default:
                break;
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        switch( propertyGroupKey )
        {
            case "group.gui":
                addTo( configProperties, "standalone.restart.hint", "Label", settings );
                addTo( configProperties, WebConfigKeys.USER_LANGUAGE, settings, Locale.getDefault().getLanguage() );
                // The heap setting is offered only with file persistence. Its placeholder shows
                // the JVM's current maximum heap in MB, e.g. 4294967296 bytes / 1024 / 1024 =
                // 4096. The GB unit carries the factor 1/1024 relative to MB.
                if( Persistence.isFilePersistence() )
                {
                    try
                    {
                        addUnitTo( configProperties, WebConfigKeys.MAX_HEAP_MEMORY, settings,
                                   Arrays.asList( new UnitConfigProperty.Unit( 1.0, "MB" ),
                                                  new UnitConfigProperty.Unit( 1.0 / 1024, "GB" ) ),
                                   translate( settings, WebConfigKeys.MAX_HEAP_MEMORY.getKey() + ".placeholder",
                                              Runtime.getRuntime().maxMemory() / 1024 / 1024 ) );
                    }
                    catch( Throwable t )
                    {
                        // the heap memory setting is optional and skipped on any failure
                    }
                }
                break;
            case "group.standalone.comparison":
                // Placed at position 10 with the key's own default "1000" as the default value.
                configProperties.add( createProperty( differenceLimitKey, differenceLimitValue, settings,
                                                      differenceLimitKey.getDefault(), 10 ) );
                break;
            default:
                break;
        }
    }

    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings settings )
    {
        ConfigValidator validator = new ConfigValidator( messages, settings );
        // A null category means validate everything, so the limit is also checked then; values
        // below 1, such as 0, produce a validation message.
        if( categoryKey == null || categoryKey.equals( "category.application" ) )
        {
            validator.validateNumberRange( differenceLimitKey, 1L, Integer.MAX_VALUE );
        }
    }

    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        switch( key )
        {
            case "pdfc.standalone.differencelimit":
                // Stores the new limit in the current user's account under the difference-limit
                // field, ignoring the old value. Integer.valueOf throws NumberFormatException for
                // non-numeric text, so super.save is then not reached.
                UserManager.getInstance().updateUserData( UserManager.getInstance().getCurrentUserAccount().getID(),
                                                          PDFCWebGuiServerPlugin.USERFIELD_LIMIT_DIFFS,
                                                          old -> Integer.valueOf( value ) );
                break;
            default:
                break;
        }

        // Every key, including the difference limit, is also passed to the superclass for normal
        // storage.
        return super.save( key, value, settings );
    }

    @Override
    public PairList<String, String> getCategoryVetoes( boolean advanced, ConfigStructureSettings settings )
    {
        // Each pair holds a group key first and a category key second.
        PairList<String, String> categories = new PairList<>();
        categories.add( "group.comparison", "categorie.contingent" );
        categories.add( "categorygroup.system", "category.companyinfo" );
        categories.add( "categorygroup.system", "category.theme" );
        categories.add( "categorygroup.system", "category.webserver" );
        categories.add( "categorygroup.security", "category.login" );
        categories.add( "categorygroup.security", "category.usersandgroups" );
        categories.add( "categorygroup.security", "category.dataprotection" );

        return categories;
    }

    private ConfigProperty createProperty( ConfigKey key, ConfigValue<?> value, @Nonnull ConfigStructureSettings settings,
                                           String defaultValue, int position )
    {
        // The type comes from the key's declared class; label and tooltip are translated from the
        // key and from the key plus ".tooltip".
        return new ConfigProperty( position, key.getKey(), getDefaultType( key ), translate( settings, key.getKey() ), value.get(),
                                   translate( settings, key.getKey() + ".tooltip" ), defaultValue );
    }
}
