/*
 * Plugs the multi column filter into the plugin manager. It registers a sort filter factory and a
 * visualization under the shared key MULTICOLUMN, and a help provider. A configuration structure
 * provider is registered too, but only when the pdfcserver plugin is loaded.
 */
package com.inet.pdfc.filter.multicolumn;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.multicolumn.structure.MultiColumnStructureProvider;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * This plugin adds the multicolumn filter.
 */
@PluginInfo(id = "filter.multicolumn", dependencies = "pdfc", optionalDependencies = "pdfcserver;help", description = "The multi column filter should be activated whenever the content is structured in several columns.", description_de = "Dieser Filter sollte verwendet werden, wenn der Inhalt in mehreren Spalten angeordnet ist.", group = "pdfc.filter", version = "20.10", icon = "com/inet/pdfc/filter/multicolumn/structure/multicolumn_48.png")
public class MultiColumnPlugin implements ServerPlugin
{

    /**
     * Key under which both the filter factory and its visualization are registered, so the two
     * stay paired only while they use this same value.
     */
    public static final String FILTER_KEY = "MULTICOLUMN";

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        container.add( new HelpProviderImpl( "comparison", 2530, null ) {
        }, new String[0] );
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // The factory creates MultiColumnFilter instances and gets an empty property array, so it
        // declares no configurable properties.
        spm.register( ISortFilterFactory.class, new SortFilterFactoryBase( FILTER_KEY, MultiColumnFilter.class, new PDFCProperty[0] ) );
        spm.register( SortFilterVisualization.class,
                      new SortFilterVisualization( FILTER_KEY, MultiColumnFilter.OUTLINE_COLOR, getClass() ) );
        // pdfcserver is only an optional dependency, so the configuration structure provider is
        // registered just when that plugin is present.
        if( spm.isPluginLoaded( "pdfcserver" ) ) {
            spm.register( ConfigStructureProvider.class, new MultiColumnStructureProvider() );
        }
    }

    @Override
    public void init( ServerPluginManager spm )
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
