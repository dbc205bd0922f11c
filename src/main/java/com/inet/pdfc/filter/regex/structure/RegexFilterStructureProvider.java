/*
 * Builds the web configuration form for the regex filter by adding two entries to the
 * compare-configuration property group "propertygroup.pdfccompareconfig.filteroptimizing": a
 * boolean switch and a pattern list. The list offers two row actions, plain text and regular
 * expression, and each opens a small form with hidden "active" and "type" fields and a multi-line
 * "pattern" field. validate rejects an empty pattern in either form. addConditionsTo enables the
 * list only while the switch is on. The group, category and property-group hooks add nothing, so
 * this provider only extends structure that other providers create.
 */
package com.inet.pdfc.filter.regex.structure;

import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.pdfc.generator.filter.regex.RegexFilter;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.server.structure.PDFCConfigKey;
import com.inet.pdfc.server.structure.PDFCConfigMapper;
import com.inet.pdfc.server.structure.PDFCProfileStructureProvider;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Generate the structure informations for the filter webinterface.
 */
public class RegexFilterStructureProvider extends AbstractStructureProvider
{

    @Override
    public String getApplicationKey()
    {
        // Ties this provider's structure to the "PDFC" application.
        return "PDFC";
    }

    /**
     * Adds no groups, because the properties below go into a group that this provider does not
     * create.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groupSet, boolean changed, @Nonnull ConfigStructureSettings settings )
    {
        // nothing
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categorySet, @Nonnull String groupKey, boolean changed,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // nothing
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        // Returns null because this provider defines no categories of its own, apart from the
        // action form categories that are built inline below.
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey, boolean changed,
                                     @Nonnull ConfigStructureSettings settings )
    {
        // nothing
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configPropertySet, @Nonnull String propertyGroupKey, boolean changed,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // Only this one property group key matches. Any other key leaves configPropertySet
        // unchanged.
        switch( propertyGroupKey )
        {
            case "propertygroup.pdfccompareconfig.filteroptimizing":
            {
                // The profile persistence supplies the current stored values for both the switch
                // and the pattern list.
                ProfilePersistence config = PDFCProfileStructureProvider.getConfigurationPersistence( settings );

                // The switch takes its current value from the profile through REGEX_FILTER. Its
                // first argument 600 is lower than the 610 of the pattern list, which follows the
                // same ascending numbering as the 100/101/102 form fields below.
                BooleanConfigProperty property =
                                               new BooleanConfigProperty( 600, PDFCConfigKey.REGEX_FILTER.getKey(), "Boolean",
                                                                          translate( settings, PDFCConfigKey.REGEX_FILTER.getKey() ), null, null,
                                                                          PDFCConfigMapper.getValue( settings, config,
                                                                                                     PDFCConfigKey.REGEX_FILTER ) );
                configPropertySet.add( property );

                // Raw List of the patterns already saved under FILTER_PATTERNS. It becomes the
                // initial content of the item list at the end of this case.
                List regexFilter = PDFCConfigMapper.getPattern( settings, config, PDFCConfigKey.FILTER_PATTERNS );
                // The action ids "ACTION_CREATE_FILTER_PATTERN_PLAIN" and
                // "ACTION_CREATE_FILTER_PATTERN_REGEX" are reused as the key of the property
                // group, the map entry and the category of each form. validate matches categories
                // by the same strings, so they must stay identical everywhere.
                ConfigAction createFilterPlain = new ConfigAction( "ACTION_CREATE_FILTER_PATTERN_PLAIN",
                                                                   translate( settings, "action.createPlainFilter.categorylabel" ) );
                ConfigAction createFilterRegex = new ConfigAction( "ACTION_CREATE_FILTER_PATTERN_REGEX",
                                                                   translate( settings, "action.createRegexFilter.categorylabel" ) );
                // Each condition compares a row's "type" field with the enum constant's name. The
                // hidden "type" field of the matching form defaults to the same name, so rows
                // created through an action carry the value its condition tests.
                ConfigCondition createFilterPlainCondition = new ConfigCondition( ConfigCondition.Operation.Equals,
                                                                                  new Object[]{ "type", RegexFilter.PATTERNTYPE.text.name() } );
                ConfigCondition createFilterRegexCondition = new ConfigCondition( ConfigCondition.Operation.Equals,
                                                                                  new Object[]{ "type", RegexFilter.PATTERNTYPE.regexp.name() } );

                // A single property group whose key equals the action id. The map below stores the
                // fields under that same key, which links the group to its fields.
                ArrayList<ConfigPropertyGroup> patternPlainPropertyGroups =
                                                                          new ArrayList<>( Arrays.asList( new ConfigPropertyGroup( 100,
                                                                                                                                   "ACTION_CREATE_FILTER_PATTERN_PLAIN" ) ) );
                // Three fields per plain-text row: "active" is hidden and defaults to TRUE, "type"
                // is hidden and fixed to the text pattern type, and "pattern" is the only visible
                // field, with an empty default that validate rejects if left unchanged.
                ArrayList<ConfigProperty> patternPlainProperties =
                                                                 new ArrayList<>( Arrays.asList( new ConfigProperty( 100, "active",
                                                                                                                     "Hidden",
                                                                                                                     "", Boolean.TRUE, null,
                                                                                                                     null ),
                                                                                                 new ConfigProperty( 101, "type",
                                                                                                                     "Hidden",
                                                                                                                     "",
                                                                                                                     RegexFilter.PATTERNTYPE.text.name(),
                                                                                                                     null, null ),
                                                                                                 new ConfigProperty( 102, "pattern",
                                                                                                                     "MultiLineText",
                                                                                                                     translate( settings,
                                                                                                                                "pdfc.filter.plain_filter.label" ),
                                                                                                                     "", null, null ) ) );
                // The map key must equal the property group key above, or the fields would not
                // belong to any group of the form.
                HashMap<String, ArrayList<ConfigProperty>> allpatternPlainProperties = new HashMap<>();
                allpatternPlainProperties.put( "ACTION_CREATE_FILTER_PATTERN_PLAIN", patternPlainProperties );
                // The category key is what validate receives when this form is submitted, which is
                // how the not-empty check reaches the plain form.
                ConfigCategory patternPlainCategory = new ConfigCategory( 100, "ACTION_CREATE_FILTER_PATTERN_PLAIN",
                                                                          translate( settings,
                                                                                     "action.createPlainFilter.categorylabel" ),
                                                                          "pdfcwebgui-compareconfiguration" );

                // The regular-expression form mirrors the plain one. Only the hidden "type"
                // default (the regexp enum name), the pattern label key and the category label key
                // differ.
                ArrayList<ConfigPropertyGroup> patternRegExpPropertyGroups =
                                                                           new ArrayList<>( Arrays.asList( new ConfigPropertyGroup( 100,
                                                                                                                                    "ACTION_CREATE_FILTER_PATTERN_REGEX" ) ) );
                ArrayList<ConfigProperty> configPropertyList =
                                                             new ArrayList<>( Arrays.asList( new ConfigProperty( 100, "active",
                                                                                                                 "Hidden", "",
                                                                                                                 Boolean.TRUE, null, null ),
                                                                                             new ConfigProperty( 101, "type",
                                                                                                                 "Hidden", "",
                                                                                                                 RegexFilter.PATTERNTYPE.regexp.name(),
                                                                                                                 null, null ),
                                                                                             new ConfigProperty( 102, "pattern",
                                                                                                                 "MultiLineText",
                                                                                                                 translate( settings,
                                                                                                                            "pdfc.filter.regex_filter.label" ),
                                                                                                                 "", null, null ) ) );
                // Same key link as the plain map: the entry key must match the regex property
                // group key.
                HashMap<String, ArrayList<ConfigProperty>> allpatternRegExProperties = new HashMap<>();
                allpatternRegExProperties.put( "ACTION_CREATE_FILTER_PATTERN_REGEX", configPropertyList );
                ConfigCategory patternRegExCategory = new ConfigCategory( 100, "ACTION_CREATE_FILTER_PATTERN_REGEX",
                                                                          translate( settings,
                                                                                     "action.createRegexFilter.categorylabel" ),
                                                                          "pdfcwebgui-compareconfiguration" );

                // Bundles the plain action with its row condition, form category, property groups
                // and fields. The last argument is null.
                ConfigRowAction addPattenAction =
                                                new ConfigRowAction( createFilterPlain, createFilterPlainCondition,
                                                                     patternPlainCategory, patternPlainPropertyGroups,
                                                                     allpatternPlainProperties, null );

                ConfigRowAction addRegexAction =
                                               new ConfigRowAction( createFilterRegex, createFilterRegexCondition, patternRegExCategory,
                                                                    patternRegExpPropertyGroups, allpatternRegExProperties, null );
                // The list is stored under the FILTER_PATTERNS key and uses the "pdfcfilter" type,
                // which is the list type of the "pdfcfilter" renderer. Its initial content is the
                // saved patterns. The "new" label names the control that offers the two actions,
                // plain first and regular expression second.
                ItemListConfigProperty plainPatternList =
                                                        new ItemListConfigProperty( 610, PDFCConfigKey.FILTER_PATTERNS.getKey(), "pdfcfilter",
                                                                                    translate( settings,
                                                                                               "pdfc.filter.regex_filter.filter_patterns" ),
                                                                                    null, regexFilter,
                                                                                    translate( settings, "pdfc.filter.action.new" ),
                                                                                    new ConfigRowAction[]{ addPattenAction, addRegexAction } );
                configPropertySet.add( plainPatternList );
            }
        }
    }

    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> configConditionActionList, @Nonnull ConfigStructureSettings settings )
    {
        // Only the two pattern-form categories are checked. A null or any other category key adds
        // no messages.
        if( categoryKey != null && "ACTION_CREATE_FILTER_PATTERN_PLAIN".equals( categoryKey ) )
        {
            ConfigValidator configValidator = new ConfigValidator( messages, settings );
            // Any failure is appended to messages when the pattern field of the plain form is
            // empty.
            configValidator.checkNotEmpty( "pattern" );
        }
        else if( categoryKey != null && "ACTION_CREATE_FILTER_PATTERN_REGEX".equals( categoryKey ) )
        {
            ConfigValidator configValidator = new ConfigValidator( messages, settings );
            // The regex form gets the same not-empty check. The pattern text itself is not
            // compiled or otherwise tested here.
            configValidator.checkNotEmpty( "pattern" );
        }
    }

    public void addConditionsTo( List<ConfigConditionAction> list, String category, boolean changed, ConfigStructureSettings settings )
    {
        // Conditions are added only for the "category.compare.configuration" category. Any other
        // category leaves list unchanged.
        if( category.equals( "category.compare.configuration" ) )
        {
            ConditionGenerator generator = new ConditionGenerator();
            // Builds a condition that REGEX_FILTER equals TRUE and enables the FILTER_PATTERNS
            // list only while it holds, so turning the switch off disables pattern editing.
            list.add( generator.enableActionFor( generator.createCondition().property( PDFCConfigKey.REGEX_FILTER ).equals().value( Boolean.TRUE ),
                                                 PDFCConfigKey.FILTER_PATTERNS ) );
        }
    }
}
