/*
 * Describes where the comparison security settings appear in the configuration UI and how they are
 * checked and saved. Categories and groups are left unchanged; a property group is added to the
 * existing data protection category, and that group receives two settings: comparison deletion and
 * a disconnect time with minute and hour units. The validate method checks the disconnect time
 * against a numeric range. The save method stores both keys and asks for a reload; any other key
 * goes to the base class.
 */
package com.inet.pdfc.server.structure;

import com.inet.config.ConfigKey;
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
import com.inet.pdfc.server.PDFCServerPlugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Adds the comparison security settings to the data protection category.
 */
public class PdfcSecurityStructureProvider extends AbstractStructureProvider {
    /*
     * (non-Javadoc)
     * @see com.inet.config.structure.provider.StructureProvider#addGroupsTo(java.util.Set, boolean,
     * com.inet.config.structure.provider.ConfigStructureSettings)
     */
    @Override
    public void addGroupsTo( Set<ConfigGroup> set, boolean advanced, ConfigStructureSettings settings ) {
        // do nothing
    }

    /**
     * No own category is created, because the settings are placed into the existing
     * "category.dataprotection" category through addPropertyGroupsTo.
     */
    @SuppressWarnings("unused")
    @Override
    public void addCategoriesTo( Set<ConfigCategory> set, String group, boolean advanced, ConfigStructureSettings settings ) {
        // do nothing
    }

    /*
     * (non-Javadoc)
     * @see com.inet.config.structure.provider.AbstractStructureProvider#getCategoryIcon(java.lang.String)
     */
    @SuppressWarnings("unused")
    @Override
    public URL getCategoryIcon( String categoryKey ) {
        // Without its own category there is no icon to supply, so every key yields null.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.config.structure.provider.StructureProvider#addPropertyGroupsTo(java.util.Set, java.lang.String, boolean,
     * com.inet.config.structure.provider.ConfigStructureSettings)
     */
    @Override
    public void addPropertyGroupsTo( Set<ConfigPropertyGroup> set, String categoryName, boolean advanced,
                                     ConfigStructureSettings settings ) {
        // The group key added here is the same key that addPropertiesTo checks, which links the
        // two methods; renaming one without the other leaves the group empty.
        if( "category.dataprotection".equals( categoryName ) ) {
            set.add( new ConfigPropertyGroup( 101, "pdfcsecurity.group",
                                              translate( settings, "pdfcsecurity.group" ) ) );
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.config.structure.provider.StructureProvider#addPropertiesTo(java.util.Set, java.lang.String, boolean,
     * com.inet.config.structure.provider.ConfigStructureSettings)
     */
    @Override
    public void addPropertiesTo( Set<ConfigProperty> set, String propertyGroupName, boolean advanced,
                                 ConfigStructureSettings settings ) {
        if( "pdfcsecurity.group".equals( propertyGroupName ) ) {
            // The comparison deletion setting is added by its key alone, with no units or custom
            // hint.
            addTo( set, PDFCServerPlugin.COMPARISON_DELETE, settings );

            // The translated minutes label is read once because it is used twice: as the first
            // unit's name and in the default hint passed to addUnitTo.
            final String minutesLabel = translate( settings, "Minutes" );
            final List<UnitConfigProperty.Unit> units = new ArrayList<UnitConfigProperty.Unit>()
            {
                {
                    // Minutes carry factor 1.0, so they are the base unit the stored number is
                    // measured in; hours carry 1/60 of that factor.
                    add( new UnitConfigProperty.Unit( 1.0d, minutesLabel ) );
                    add( new UnitConfigProperty.Unit( 1.0d / 60.0d, translate( settings, "Hours" ) ) );
                }
            };

            // Parsing and printing the stored value again normalizes its text, so a value like
            // "0090" is shown as "90".
            Long time = Long.parseLong( settings.getValue( PDFCServerPlugin.USER_DISCONNECT_TIME ) );
            String value = String.valueOf( time );
            // The hint text is the default of ConfigKey.JOB_TIMEOUT followed by the translated
            // minutes label, for example "<default> Minutes".
            addUnitTo( set, PDFCServerPlugin.USER_DISCONNECT_TIME.getKey(), value, "FixNumber",
                       settings, units, Long.parseLong( ConfigKey.JOB_TIMEOUT.getDefault() ) + " " + minutesLabel );
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.config.structure.provider.StructureProvider#validate(java.lang.String, java.util.ArrayList,
     * java.util.ArrayList, com.inet.config.structure.provider.ConfigStructureSettings)
     */
    @Override
    public void validate( String category, ArrayList<ConfigValidationMsg> messages,
                          ArrayList<ConfigConditionAction> involvedConditions, ConfigStructureSettings settings ) {
        ConfigValidator validator = new ConfigValidator( messages, settings );
        // A null category means a validation over all categories, so the disconnect time is also
        // checked then, not only when the data protection category is validated.
        if( (category == null || category.equals( "category.dataprotection" ))
            && settings.isValidatable( PDFCServerPlugin.USER_DISCONNECT_TIME, involvedConditions ) ) {
            // The value to check is chosen in order: the pending edit, then the stored original if
            // nothing was edited, then the key's default if the edit is blank.
            String value = settings.getChangedValue( PDFCServerPlugin.USER_DISCONNECT_TIME.getKey() );
            if( value == null ) {
                // Each source is passed through Integer.parseInt, so the text that reaches the
                // range check is a plain integer, for example "007" becomes "7".
                value = String.valueOf( Integer.parseInt( settings.getOriginalValue( PDFCServerPlugin.USER_DISCONNECT_TIME ) ) );
            } else if( value.trim().isEmpty() ) {
                value = String.valueOf( Integer.parseInt( PDFCServerPlugin.USER_DISCONNECT_TIME.getDefault() ) );
            }
            // The accepted range is 1 to 35791394 inclusive, so zero is rejected.
            validator.validateNumberRange( PDFCServerPlugin.USER_DISCONNECT_TIME.getKey(), value, 1L, 35791394L );
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.config.structure.provider.StructureProvider#addConditionsTo(java.util.List, java.lang.String, boolean,
     * com.inet.config.structure.provider.ConfigStructureSettings)
     */
    @Override
    public void addConditionsTo( List<ConfigConditionAction> conditionList, String category,
                                 boolean advanced, ConfigStructureSettings settings ) {
        // not needed
    }

    /*
     * (non-Javadoc)
     * @see com.inet.config.structure.provider.AbstractStructureProvider#save(java.lang.String, java.lang.String,
     * com.inet.config.structure.provider.ConfigStructureSettings)
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings settings ) {
        // Only the two security keys are handled here; every other key falls through to the base
        // class save.
        switch( key ) {
            case "pdfc.security.comparisondelete":
                settings.save( key, value );
                // The deletion value is stored unchanged, and RELOAD is returned.
                return ConfigStructure.SaveState.RELOAD;
            case "pdfc.security.disconnecttimer":
                // An empty disconnect time is stored as null instead of as an empty string.
                if( value.isEmpty() ) {
                    settings.save( key, null );
                } else {
                    // A non-empty value is stored in normalized form, so "030" is saved as "30".
                    settings.save( key, String.valueOf( Integer.parseInt( value ) ) );
                }
                return ConfigStructure.SaveState.RELOAD;
        }
        return super.save( key, value, settings );
    }
}
