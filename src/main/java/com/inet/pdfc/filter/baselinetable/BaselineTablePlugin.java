/*
 * Plugs a table-recognition filter into the comparison framework under the identifier
 * BASELINETABLE. registerExtension registers the same filter class both as a sort filter factory
 * and as a result filter factory. The sort filter factory carries the two tunable properties for
 * repeating headers and the header difference ratio. It also registers a visualization that uses
 * BaselineTableFilter2's highlight color, and adds a configuration structure only when the server
 * plugin is loaded. The init, reset and restart hooks hold no state and do nothing.
 */
package com.inet.pdfc.filter.baselinetable;

import com.inet.config.ConfigKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.baselinetable.structure.BaselineTableStructure;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.pdfc.generator.resultfilter.IResultFilterFactory;
import com.inet.pdfc.generator.resultfilter.ResultFilterFactoryBase;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * The plugin requires pdfc, while pdfcserver and help are only optional dependencies, so code that
 * relies on either of them must first check that it is loaded.
 */
@PluginInfo( id = "filter.baselinetable", //
                       dependencies = "pdfc", //
                       optionalDependencies = "pdfcserver;help", //
                       description = "Recognizes table structures with single line borders and optimizes them for the comparison.", //
                       description_de = "Erkennt Tabellen mit klaren Linien und optimiert den Inhalt f\u00fcr den Vergleich", //
                       group = "pdfc.filter", version = "20.10", //
                       icon = "com/inet/pdfc/filter/baselinetable/structure/filter_table_48.png" )
public class BaselineTablePlugin implements ServerPlugin
{
  /**
   * The logger for the Filter Framework
   */
  public static final Logger LOGGER = LogManager.getLogger( "ComparisonFilter" );
  /**
   * The identifier for this filter for usage in comparison configurations
   */
  public static final String EXTENSION_NAME = "BASELINETABLE";
  /**
   * Filter parameter whether repeating table header rows are ignored
   */
  public static final PDFCProperty<Boolean> TABLE_IGNORE_REPEATING_HEADER = new PDFCProperty<>( "IGNORE_REPEATING_HEADER", true );

  /**
   * Filter parameter for the table header difference ratio. Allowed values are between 0 and 1.
   */
  public static final PDFCProperty<Double> TABLE_HEADER_DIFF_RATIO = new PDFCProperty<>( "TABLE_HEADER_DIFF_RATIO", 0.0, 0.0, 1.0 );

  /**
   * Key for configuring the filter
   */
  public static final ConfigKey FILTER_KEY = new ConfigKey( "pdfc.filter." + EXTENSION_NAME, Boolean.TRUE.toString(), Boolean.class );

  /**
   * Key for configuring if repeating header rows are ignored
   */
  public static final ConfigKey HEADER_KEY = new ConfigKey( "pdfc.filter.IGNORE_REPEATING_HEADER", Boolean.TRUE.toString(),
                                                            Boolean.class );

  @Override
  public void registerHelp( HelpProviderContainer helpProviderSM )
  {
    // Registers one help provider for the comparison help as an empty anonymous subclass of
    // HelpProviderImpl; the number and null argument are passed through unchanged.
    helpProviderSM.add( new HelpProviderImpl( "comparison", 2515, null )
    {
    } );
  }

  @Override
  public void registerExtension( ServerPluginManager serverPluginManager )
  {
    // Only this factory receives the property array, so a new PDFCProperty for this filter must be
    // added to this array to be exposed in comparison configurations.
    serverPluginManager.register( ISortFilterFactory.class, new SortFilterFactoryBase( EXTENSION_NAME, BaselineTableFilter.class, new PDFCProperty<?>[]{
        TABLE_IGNORE_REPEATING_HEADER, TABLE_HEADER_DIFF_RATIO} ) );
    // The result filter factory reuses EXTENSION_NAME, so both factories resolve to the same
    // filter class under one identifier.
    serverPluginManager.register( IResultFilterFactory.class, new ResultFilterFactoryBase( EXTENSION_NAME, BaselineTableFilter.class ) );

    serverPluginManager.register( SortFilterVisualization.class, new SortFilterVisualization( EXTENSION_NAME, BaselineTableFilter2.highlightColor, getClass() ) );

    // pdfcserver is optional, so without it the configuration structure is skipped while the other
    // registrations above still happen.
    if( serverPluginManager.isPluginLoaded( "pdfcserver" ) )
    {
      serverPluginManager.register( ConfigStructureProvider.class, new BaselineTableStructure() );
    }
  }

  /**
   * Nothing to set up here; all registration happens in registerExtension.
   */
  @Override
  public void init( ServerPluginManager serverPluginManager )
  {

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
