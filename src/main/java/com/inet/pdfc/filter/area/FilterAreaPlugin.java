/*
 * Plugin entry point that defines the area filter's profile properties and configuration keys.
 * registerExtension registers a factory that builds AreaSortFilter instances, a separate
 * AreaSortFilter used only as profile highlighter, and a gray visualization. The configuration
 * structure provider is registered only when the pdfcserver plugin is loaded. init, reset and
 * restart do nothing.
 */
package com.inet.pdfc.filter.area;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.area.structure.AreaFilterStructureProvider;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.pdfc.plugin.ProfileHighlighter;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

import java.util.HashMap;

/**
 * A Filter that removes/include all/in elements within a rectangle in a certain page.
 *
 */
@PluginInfo( id = "filter.area", dependencies = "pdfc", optionalDependencies = "pdfcserver;help", group = "pdfc.filter;comparisons", version = "26.4.321", icon = "com/inet/pdfc/filter/area/structure/filter_area_48.png" )
public class FilterAreaPlugin
  implements ServerPlugin
{

  /**
   * AreaSortFilter also uses this logger for its per-page debug message.
   */
  public static final Logger LOGGER = LogManager.getLogger( "ComparisonFilter" );

  /**
   * Accessor for language resources.
   */
  public static final I18nMessages MSG = new I18nMessages( "com.inet.pdfc.filter.area.structure.i18n.LanguageRessources", FilterAreaPlugin.class );

  /**
   * Also matched, ignoring case, against the FILTERS profile value to decide whether the filter is
   * on.
   */
  public static final String EXTENSION_NAME = "AREA";

  /**
   * Holds the area string that AreaSortFilter.parseAreas reads. The empty default means no areas.
   */
  public static final PDFCProperty<?> AREA = new PDFCProperty<>( "AREAFILTER", "", new String[0] );

  public static final PDFCProperty<Boolean> AREA_INCLUDE = new PDFCProperty<>( "AREA_INCLUDE", Boolean.FALSE );

  /**
   * Each config key is the property name prefixed with "pdfc.filter.".
   */
  public static final ConfigKey AREA_INCLUDE_KEY = new ConfigKey( "pdfc.filter."+AREA_INCLUDE.name(), Boolean.FALSE.toString(), Boolean.class )
                                                                       ;

  public static final ConfigKey AREA_KEY = new ConfigKey( "pdfc.filter."+AREA.name(), "0", String.class )
                                                                       ;

  public static final ConfigKey FILTER_KEY = new ConfigKey( "pdfc.filter."+EXTENSION_NAME, Boolean.TRUE.toString(), Boolean.class );

  /**
   * Maps configuration keys to profile properties.
   */
  public static final HashMap<ConfigKey, PDFCProperty<?>> CONFIGTOPROPERTY;

  /**
   * Only the area key is mapped here; the include key has no entry.
   */
  static
  {
    CONFIGTOPROPERTY = new HashMap<>();
    CONFIGTOPROPERTY.put( AREA_KEY, AREA );
  }


  @Override
  public void registerHelp( HelpProviderContainer helpContainer )
  {
    // add help tabs
    final HelpProviderImpl tabRoot = new HelpProviderImpl( "comparison", 2510, (Permission)null )
                                                                               {

                                                                               };
    helpContainer.add( tabRoot );
  }

  @Override
  public void init( ServerPluginManager pluginManager )
  {

  }

  @Override
  public void registerExtension( ServerPluginManager serverPluginManager )
  {
    // register the area filter, its highlighting and visualization
    serverPluginManager.register( ISortFilterFactory.class, new SortFilterFactoryBase( EXTENSION_NAME, AreaSortFilter.class, AREA ) );
    // This instance serves only highlights. Its getPageHighlight rereads the profile on every
    // call.
    serverPluginManager.register( ProfileHighlighter.class, new AreaSortFilter() );
    serverPluginManager.register( SortFilterVisualization.class, new SortFilterVisualization( EXTENSION_NAME, AreaSortFilter.COLOR, getClass() ) );
    // The configuration structure provider depends on the pdfcserver plugin, so it is skipped when
    // that plugin is absent.
    if( serverPluginManager.isPluginLoaded( "pdfcserver" ))
    {
      serverPluginManager.register( ConfigStructureProvider.class, new AreaFilterStructureProvider() );
    }
  }

  @Override
  public void reset()
  {

  }

  @Override
  public void restart()
  {

  }


}
