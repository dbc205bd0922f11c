/*
 * Exposes the same two profile settings as configuration properties in the server's filter
 * property group and writes changes back to the current user's stored profile. addPropertiesTo
 * reads the profile from the persistence in the structure settings and emits a select property for
 * the text order and a boolean property for the NOCMAP filter. save takes the submitted value for
 * either key and updates the FILTERS list or the USE_PDF_STRUCTURE flag. It persists through
 * saveProfile only when something changed. The group, category, property-group, condition and
 * validation callbacks contribute nothing.
 */
package com.inet.pdfc.plugin.pdfparserconfig.structure;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.pdfparserconfig.PDFParserConfigPlugin;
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
 * Adds the properties for the filters "use original order" and "use no shared cmap" to the PDF-Compare filter
 * property group.
 */
public class PDFParserConfigStructureProvider extends AbstractStructureProvider
{
    /**
     * Config key string that stands for the original-order option, both in the select property and
     * in the value that save receives.
     */
    private final String originalOrderKey;
    private final String pdfStructureKey;

    /**
     * Both keys are read once from the plugin's ConfigKey constants and later compared against
     * submitted values in save.
     */
    public PDFParserConfigStructureProvider()
    {
        originalOrderKey = PDFParserConfigPlugin.FILTER_KEY.getKey();
        pdfStructureKey = PDFParserConfigPlugin.KEY_USE_PDF_STRUCTURE.getKey();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> configGroups, boolean editMode, @Nonnull ConfigStructureSettings configStructureSettings )
    {
        // nothing to add
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> configCategories, @Nonnull String group, boolean editMode,
                                 @Nonnull ConfigStructureSettings configStructureSettings )
    {
        // nothing to add
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( @Nonnull String category )
    {
        // No categories are added, so there is no icon to supply.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> set, @Nonnull String category, boolean editMode,
                                     @Nonnull ConfigStructureSettings configStructureSettings )
    {
        // nothing to add
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String pgroup, boolean editMode,
                                 @Nonnull ConfigStructureSettings configStructureSettings )
    {
        // add config property selection for the order filters to the filter property group
        switch( pgroup )
        {
            // Properties are contributed only to this one property group; every other group name
            // falls through without a case.
            case "propertygroup.pdfccompareconfig.filteroptimizing":
                // The persistence comes from the structure settings and may be null.
                ProfilePersistence persistence = PDFCProfileStructureProvider.getConfigurationPersistence( configStructureSettings );
                // Without a persistence, the displayed values come from a fresh DefaultProfile.
                DefaultProfile profile = persistence != null ? persistence.getProfile() : new DefaultProfile();
                List<LocalizedKey> orderKeys = new ArrayList<>();
                String selectedOrderKey = "pdfc.filter.DEFAULT_PDFC_ORDER_KEY";
                // ORIGINALORDER in the FILTERS list wins over the structure flag. For example,
                // FILTERS containing ORIGINALORDER with USE_PDF_STRUCTURE true selects the
                // original-order key, and a profile with neither selects the default key.
                if( EnumParser.isInList( PDFParserConfigPlugin.EXTENSION_NAME, profile.getString( PDFCProperty.FILTERS ) ) )
                {
                    selectedOrderKey = originalOrderKey;
                }
                else if( profile.getBool( PDFParserConfigPlugin.PROP_USE_PDF_STRUCTURE ) )
                {
                    selectedOrderKey = pdfStructureKey;
                }
                // The options follow the same order as the drop-down built by the profile UI
                // extension: default, original order, PDF structure.
                orderKeys.add( new LocalizedKey( "pdfc.filter.DEFAULT_PDFC_ORDER_KEY", translate( configStructureSettings, "pdfc.filter.DEFAULT_PDFC_ORDER_KEY") ) );
                orderKeys.add( new LocalizedKey( originalOrderKey, translate( configStructureSettings, originalOrderKey) ) );
                orderKeys.add( new LocalizedKey( pdfStructureKey, translate( configStructureSettings, pdfStructureKey) ) );
                // The property name PDF_STRUCTURE_KEY is the key that save later receives for this
                // selection, and the computed key is passed as its current value.
                configProperties.add( new SelectConfigProperty( 507, "PDF_STRUCTURE_KEY",
                                                                "SimpleText",
                                                                translate( configStructureSettings, "PDF_STRUCTURE_KEY" ),
                                                                selectedOrderKey, null,
                                                                orderKeys) );
                // add config property selection for filter "use no shared cmap" to the filter property group
                String key = PDFParserConfigPlugin.FILTER_KEY_CMAP.getKey();
                // The checkbox value is the text "true" or "false", depending on whether NOCMAP is
                // in the FILTERS list.
                String value = Boolean.toString( EnumParser.isInList( PDFParserConfigPlugin.EXTENSION_NAME_CMAP,
                                                                      profile.getString( PDFCProperty.FILTERS ) ) );
                // Stored under the NOCMAP config key, which save matches to update the filter
                // list.
                configProperties.add( new BooleanConfigProperty( 510, key, "Boolean",
                                                                 translate( configStructureSettings, key ),
                                                                 null,
                                                                 translate( configStructureSettings, key + ".tooltip" ),
                                                                 value ) );
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> validationMsgs,
                          @Nonnull ArrayList<ConfigConditionAction> conditionActions,
                          @Nonnull ConfigStructureSettings configStructureSettings )
    {
        // no validation needed
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addConditionsTo( List<ConfigConditionAction> list, String category, boolean editMode,
                                 ConfigStructureSettings configStructureSettings )
    {
        // not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getApplicationKey()
    {
        return "PDFC";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings configStructureSettings )
    {
        // This branch returns directly, so the base save is not called for the CMap key.
        if( PDFParserConfigPlugin.FILTER_KEY_CMAP.getKey().equals( key ) )
        {
            ProfilePersistence persistence = PDFCProfileStructureProvider.getConfigurationPersistence( configStructureSettings );
            // There is nothing to update without a persistence, yet the save is still reported as
            // SAVE.
            if( persistence == null )
            {
                // Without a persistence there is nothing to write.
                return ConfigStructure.SaveState.SAVE;
            }
            DefaultProfile profile = persistence.getProfile();
            // Boolean.valueOf treats null and any text other than a case-insensitive "true" as
            // false.
            Boolean enabled = Boolean.valueOf( value );
            // check if value has been changed
            String modes = profile.getString( PDFCProperty.FILTERS );
            // The profile is changed and stored only when the desired state differs from the list,
            // so re-saving the same value writes nothing.
            if( enabled != EnumParser.isInList( PDFParserConfigPlugin.EXTENSION_NAME_CMAP, modes ))
            {
                // add or remove filter "no shared cmap"
                EnumParser.modifyListProperty( PDFCProperty.FILTERS, PDFParserConfigPlugin.EXTENSION_NAME_CMAP, enabled, profile );
                saveProfile( persistence );
            }
            return ConfigStructure.SaveState.SAVE;
        }
        else if( "PDF_STRUCTURE_KEY".equals( key ) )
        {
            ProfilePersistence persistence = PDFCProfileStructureProvider.getConfigurationPersistence( configStructureSettings );
            if( persistence == null )
            {
                // Without a persistence there is no profile to change; only the base implementation
                // runs.
                return super.save( key, value, configStructureSettings );
            }
            DefaultProfile profile = persistence.getProfile();
            // At most one of these is true; the default key, or any unknown value, turns both
            // settings off.
            boolean originalOrderEnabled = originalOrderKey.equals( value );
            boolean usePdfStructureEnabled = pdfStructureKey.equals( value );
            boolean changed = false;
            // Each setting is compared with the profile and changed separately, and changed
            // records whether either one needed an update, so the profile is saved at most once.
            if( originalOrderEnabled != EnumParser.isInList( PDFParserConfigPlugin.EXTENSION_NAME,
                    profile.getString( PDFCProperty.FILTERS ) ) )
            {
                EnumParser
                        .modifyListProperty( PDFCProperty.FILTERS, PDFParserConfigPlugin.EXTENSION_NAME, originalOrderEnabled, profile );
                changed = true;
            }
            if( profile.getBool( PDFParserConfigPlugin.PROP_USE_PDF_STRUCTURE ) != usePdfStructureEnabled )
            {
                profile.putValue( PDFParserConfigPlugin.PROP_USE_PDF_STRUCTURE, Boolean.toString( usePdfStructureEnabled ) );
                changed = true;
            }
            if( changed )
            {
                saveProfile( persistence );
            }
        }
        // Reached for the order key after the profile update, and for every key this class does
        // not handle itself.
        return super.save( key, value, configStructureSettings );
    }

    /**
     * Saves the given profile persistence for the current user.
     * @param persistence the profile persistence to save
     */
    protected void saveProfile( ProfilePersistence persistence )
    {
        // The persistence manager is fetched from the plugin manager on every save.
        ProfilePersistenceManager profilePersistenceManager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
        try
        {
            // The profile is stored for the account of the current user.
            profilePersistenceManager.save( persistence, UserManager.getInstance().getCurrentUserAccountID() );
        }
        catch( IOException ex )
        {
            // A failed write is only logged; the exception does not reach save, which still
            // returns its result.
            PDFCCore.LOGGER_CORE.error( ex );
        }
    }
}
