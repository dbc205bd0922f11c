/*
 * Adds the header and footer filter settings to the configuration structure without creating any
 * groups, categories, property groups or icon of its own. addPropertiesTo puts three properties
 * into the filter-optimizing property group: a select of off, automatic and manual, and two
 * sliders for a fixed header size and a fixed footer size. All three current values are read from
 * the profile persistence found through the settings. addConditionsTo ties the two sliders to the
 * select, adding actions that make them visible when the select holds "manual", so both methods
 * depend on the same PDFCConfigKey constants and that literal value.
 */
package com.inet.pdfc.filter.headerfooter.structure;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.SliderConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.server.structure.PDFCConfigKey;
import com.inet.pdfc.server.structure.PDFCConfigMapper;
import com.inet.pdfc.server.structure.PDFCProfileStructureProvider;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provider of the configuration structure.
 */
public class HeaderFooterStructureProvider extends AbstractStructureProvider
{

  /**
   * Returning without adding leaves the given set unchanged, so these settings appear only inside
   * a property group this provider does not create.
   */
  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean show, @Nonnull ConfigStructureSettings settings )
  {
    // no own groups to add
  }

  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean show, @Nonnull ConfigStructureSettings settings )
  {
    // no own categories to add
  }

  /**
   * Null is returned for every category key, meaning no icon is supplied.
   */
  @Override
  public URL getCategoryIcon( @Nonnull String categoryKey )
  {
    // no own icon
    return null;
  }

  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey, boolean show, @Nonnull ConfigStructureSettings settings )
  {
    // no own property groups to add
  }

  /**
   * Any property group key other than the one case falls through the switch and adds nothing.
   */
  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroupKey, boolean show, @Nonnull ConfigStructureSettings settings )
  {
    //  get profile persistence
    //  add the filter options
    //  allowed filter options are off, automatic and manual
    switch( propertyGroupKey )
    {
      case "propertygroup.pdfccompareconfig.filteroptimizing":
      {
        // The persistence is looked up once and reused to read the current value of all three
        // properties through PDFCConfigMapper.
        ProfilePersistence persistence = PDFCProfileStructureProvider.getConfigurationPersistence( settings );

        // Only the labels are translated; the keys "off", "automatic" and "manual" are the stored
        // values, and "manual" is compared literally in addConditionsTo, so renaming it here would
        // stop the sliders from appearing.
        List<LocalizedKey> values = new ArrayList<>();
        values.add( new LocalizedKey( "off", translate( settings, "pdfc.filter.header_footer_filter.off" ) ) );
        values.add( new LocalizedKey( "automatic", translate( settings, "pdfc.filter.header_footer_filter.automatic" ) ) );
        values.add( new LocalizedKey( "manual", translate( settings, "pdfc.filter.header_footer_filter.manual" ) ) );

        // The select gets a default type from the config key and passes null for the argument
        // after its current value, before the list of choices.
        properties.add( new SelectConfigProperty( 100, //
                                                  PDFCConfigKey.HEADER_FOOTER_FILTER.getKey(), //
                                                  getDefaultType( PDFCConfigKey.HEADER_FOOTER_FILTER ), //
                                                  translate( settings, PDFCConfigKey.HEADER_FOOTER_FILTER.getKey() ), //
                                                  PDFCConfigMapper.getValue( settings, persistence, PDFCConfigKey.HEADER_FOOTER_FILTER ),
                                                  null,
                                                  values
        ) );

        // Both sliders share the same range of 0 to 100 and the same translated bound labels; they
        // differ only in their leading number, config key, label, value and tooltip, whose key is
        // the config key plus ".tooltip".
        properties.add( new SliderConfigProperty( 110, // 
                                                  PDFCConfigKey.FIXED_HEADER_SIZE.getKey(), //
                                                  translate( settings, PDFCConfigKey.FIXED_HEADER_SIZE.getKey() ), //
                                                  PDFCConfigMapper.getValue( settings, persistence, PDFCConfigKey.FIXED_HEADER_SIZE ), // 
                                                  translate( settings, PDFCConfigKey.FIXED_HEADER_SIZE.getKey() + ".tooltip" ), //
                                                  new SliderConfigProperty.SliderBound( 0, translate( settings, "pdfc.filter.header_footer_filter.bound.lower" ) ),
                                                  new SliderConfigProperty.SliderBound( 100, translate( settings, "pdfc.filter.header_footer_filter.bound.upper" ) ),
                                                  true ) );

        properties.add( new SliderConfigProperty( 120, // 
                                                  PDFCConfigKey.FIXED_FOOTER_SIZE.getKey(), //
                                                  translate( settings, PDFCConfigKey.FIXED_FOOTER_SIZE.getKey() ), //
                                                  PDFCConfigMapper.getValue( settings, persistence, PDFCConfigKey.FIXED_FOOTER_SIZE ), // 
                                                  translate( settings, PDFCConfigKey.FIXED_FOOTER_SIZE.getKey() + ".tooltip" ), //
                                                  new SliderConfigProperty.SliderBound( 0, translate( settings, "pdfc.filter.header_footer_filter.bound.lower" ) ),
                                                  new SliderConfigProperty.SliderBound( 100, translate( settings, "pdfc.filter.header_footer_filter.bound.upper" ) ),
                                                  true ) );
        break;
      }
    }
  }

  /**
   * No checks are made, so no messages or actions are ever added for any category.
   */
  @Override
  public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> actions, @Nonnull ConfigStructureSettings settings )
  {
    // nothing to do
  }

  @Override
  public void addConditionsTo( List<ConfigConditionAction> actions, String key, boolean advanced, ConfigStructureSettings settings )
  {
    // Conditions are attached only for this category key; any other key adds no actions, and key
    // must not be null since equals is called on it.
    if( key.equals( "category.compare.configuration" ) )
    {
      final ConditionGenerator generator = new ConditionGenerator();

      // The condition matches the stored select value, not its translated label, so it works in
      // any language.
      ConfigCondition manualHeaderFooter = generator.createCondition().property( PDFCConfigKey.HEADER_FOOTER_FILTER ).equals().value( "manual" );

      // One action per slider, both built from the same condition, so the header and footer sizes
      // become visible together.
      actions.add( generator.visibleActionFor( manualHeaderFooter, PDFCConfigKey.FIXED_HEADER_SIZE ) );
      actions.add( generator.visibleActionFor( manualHeaderFooter, PDFCConfigKey.FIXED_FOOTER_SIZE ) );
    }
  }

  @Override
  public String getApplicationKey()
  {
    return "PDFC";
  }

}
