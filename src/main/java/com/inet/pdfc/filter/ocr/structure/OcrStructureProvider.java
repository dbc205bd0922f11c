/*
 * Contributes one compare-profile option for the OCR filter: a select box for the normalization
 * level in the filter-optimizing property group, where the extra value "-1" stands for OCR being
 * switched off. It also adds a warning label when the OCR filter factory reports a status. The
 * select box and label are shown only when that status is null or the user is an administrator.
 * addConditionsTo applies the same check and attaches a condition to the label. save turns the
 * selected level back into two profile settings: whether "OCR" is in the FILTERS list, and the
 * stored level.
 */
package com.inet.pdfc.filter.ocr.structure;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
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
import com.inet.pdfc.filter.ocr.OCRFilter;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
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
 * This StructureProvider adds options for the OCR-Filter.
 */
public class OcrStructureProvider extends AbstractStructureProvider
{
    /**
     * Adds no groups; the option goes into the property group handled in addPropertiesTo instead.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> set, boolean isMaintenance, @Nonnull ConfigStructureSettings configStructureSettings )
    {
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> set, @Nonnull String groupKey, boolean isMaintenance, @Nonnull ConfigStructureSettings configStructureSettings )
    {
    }

    /**
     * No categories are contributed, so there is no icon to return.
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> set, @Nonnull String categoryKey, boolean isMaintenance, @Nonnull ConfigStructureSettings configStructureSettings )
    {
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> set, @Nonnull String propertyGroup, boolean isMaintenance, @Nonnull ConfigStructureSettings configStructureSettings )
    {
        switch( propertyGroup )
        {
            case "propertygroup.pdfccompareconfig.filteroptimizing":

                // The factory is looked up by the filter name "OCR"; a non-null status is a
                // message that must be shown in place of normal operation.
                ISortFilterFactory factory = ( ISortFilterFactory )ServerPluginManager.getInstance().getSingleInstanceByName( ISortFilterFactory.class, "OCR", false );
                String ocrState = factory.getStatus();

                if( ocrState == null || SystemPermissionChecker.isAdministrator() )
                {
                    // Without a persisted profile, a fresh DefaultProfile supplies the displayed
                    // default values.
                    final ProfilePersistence profilePersistence = PDFCProfileStructureProvider.getConfigurationPersistence( configStructureSettings );
                    final DefaultProfile profile;
                    if( profilePersistence != null )
                    {
                        profile = profilePersistence.getProfile();
                    }
                    else
                    {
                        profile = new DefaultProfile();
                    }

                    String limitKey = OCRFilter.NORMALIZATION_LEVEL_KEY.getKey();
                    List<LocalizedKey> limitValues = new ArrayList<>();
                    // "-1" is listed first so that "inactive" appears as an ordinary choice beside
                    // the real levels.
                    limitValues.add( new LocalizedKey( "-1", translate( configStructureSettings, limitKey + ".inactive" ) ) );
                    for( Object validValue : OCRFilter.NORMALIZATION_LEVEL.getValidValues() )
                    {
                        // The cast requires every valid value of NORMALIZATION_LEVEL to be a
                        // String.
                        String value = (String)validValue;
                        limitValues.add( new LocalizedKey( value, translate( configStructureSettings, limitKey + "." + value ) ) );
                    }

                    // The stored level is shown only while "OCR" is in the FILTERS list; otherwise
                    // "inactive" is selected, even if a level is still stored.
                    String enabledValue = EnumParser.isInList( "OCR", profile.getString( PDFCProperty.FILTERS ) ) ? profile.getString( OCRFilter.NORMALIZATION_LEVEL ) : "-1";

                    // 580 and 581 are the sort positions that place the status label directly
                    // after the select box.
                    set.add( new SelectConfigProperty( 580, limitKey, "FixNumber", translate( configStructureSettings, limitKey ), enabledValue, translate( configStructureSettings, limitKey + ".tooltip" ), limitValues ) );
                    if( ocrState != null )
                    {
                        // the status label must be only added, if the status must be shown
                        Set<StyledLabelConfigProperty.Style> styles = new HashSet<>();
                        styles.add( StyledLabelConfigProperty.Style.warning );
                        set.add( new StyledLabelConfigProperty( styles, 581, "ocr.status", ocrState ) );
                    }
                }
                break;
        }
    }

    @Override
    public ConfigStructure.SaveState save( String propertyKey, String value, ConfigStructureSettings settings )
    {
        // Only the normalization key is handled here; every other key falls through to the
        // superclass.
        if( OCRFilter.NORMALIZATION_LEVEL_KEY.getKey().equals( propertyKey ) )
        {
            ProfilePersistence configProfile = PDFCProfileStructureProvider.getConfigurationPersistence( settings );
            DefaultProfile profile = configProfile != null ? configProfile.getProfile() : new DefaultProfile();

            String oldValue = profile.getString( OCRFilter.NORMALIZATION_LEVEL );
            boolean isActive = EnumParser.isInList( "OCR", profile.getString( PDFCProperty.FILTERS ) );

            // String.valueOf turns a null value into "null", so the equals checks below cannot
            // throw.
            String valueStr = String.valueOf( value );
            boolean newIsActive = !valueStr.equals( "-1" );

            // Nothing is written when neither the active state nor the level changed. For example,
            // if the old state is active with level "2" and the new value is "-1", OCR is removed
            // from FILTERS and the stored "2" is kept.
            if( isActive != newIsActive || !valueStr.equals( oldValue ) )
            {
                EnumParser.modifyListProperty( PDFCProperty.FILTERS, "OCR", newIsActive, profile );
                if( newIsActive )
                {
                    profile.putValue( OCRFilter.NORMALIZATION_LEVEL, value );
                }
                // Without a persistence object, the changes go only to a temporary profile and are
                // discarded.
                if( configProfile != null )
                {
                    saveProfile( configProfile );
                }
            }

            // SAVE is returned even when nothing changed or persisting failed, because saveProfile
            // only logs its errors.
            return ConfigStructure.SaveState.SAVE;
        }

        return super.save( propertyKey, value, settings );
    }

    /**
     * saves the profile with the {@link ProfilePersistenceManager}
     *
     * @param configProfile profile to save
     */
    protected void saveProfile( ProfilePersistence configProfile )
    {
        // save the profile
        ProfilePersistenceManager pm = (ProfilePersistenceManager)PluginManager.getSingleInstance( ProfilePersistenceManager.class );
        try
        {
            // The profile is stored under the account ID of the user who is currently logged in.
            pm.save( configProfile, UserManager.getInstance().getCurrentUserAccountID() );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
        }
    }

    /**
     * No validation messages or actions are produced for any category.
     */
    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> schemeMsgs, @Nonnull ArrayList<ConfigConditionAction> schemeActions, @Nonnull ConfigStructureSettings configStructureSettings )
    {
    }

    @Override
    public void addConditionsTo( List<ConfigConditionAction> conditions, String categoryKey, boolean isMaintenance, ConfigStructureSettings configStructureSettings )
    {
        switch( categoryKey )
        {
            case "category.compare.configuration":

                ISortFilterFactory factory = ( ISortFilterFactory )ServerPluginManager.getInstance().getSingleInstanceByName( ISortFilterFactory.class, "OCR", false );
                String ocrState = factory.getStatus();
                // This mirrors the visibility check in addPropertiesTo: when the label is not
                // added, no condition is attached to it.
                if( ocrState != null && !SystemPermissionChecker.isAdministrator() )
                {
                    return;
                }

                ConditionGenerator generator = new ConditionGenerator();
                // The enable action for the ocr.status label is bound to a condition that never
                // holds.
                conditions.add( generator.enableActionFor( generator.alwaysFalse(), "ocr.status" ) );

                break;
        }
    }

    @Override
    public String getApplicationKey()
    {
        // Ties this provider to the PDFC application's configuration structure.
        return "PDFC";
    }
}
