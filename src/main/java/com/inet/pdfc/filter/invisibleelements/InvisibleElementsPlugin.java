/*
 * Registers the invisible-elements filter with the plugin manager: a page-level sort filter
 * factory for InvisibleObjectsFilter, a result filter factory for InvisibleResultFilter and a
 * visualization, all under one shared name. A configuration structure provider is added only when
 * the optional server plugin is loaded, and a help entry is registered. The reset, init and
 * restart lifecycle hooks do nothing.
 */
package com.inet.pdfc.filter.invisibleelements;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.pdfc.filter.invisibleelements.structure.InvisibleElementsStructureProvider;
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
 * Plugin  "filter.invisibleelements"
 */
@PluginInfo(id = "filter.invisibleelements", //
        dependencies = { //
                "pdfc" //
        }, //
        optionalDependencies = { //
        "pdfcserver", //
        "help", // 
        }, //
        description = "Removes elements which are most likely not visible to the user.", //
        description_de = "Entfernt Elemente, die für den Benutzer höchstwahrscheinlich nicht sichtbar sind.", //
        group = "pdfc.filter", //
        version = "6.2", //
        icon = "com/inet/pdfc/filter/invisibleelements/structure/invisibleelements_48.png")
public class InvisibleElementsPlugin implements ServerPlugin
{

    @Override
    public void registerHelp( HelpProviderContainer help )
    {
        // Adds a help provider under the key "comparison"; the anonymous subclass has an empty
        // body.
        help.add( new HelpProviderImpl( "comparison", 2540, null )
        {
        } );
    }

    @Override
    public void reset()
    {
        // not used
    }

    @Override
    public void registerExtension( ServerPluginManager pluginManager )
    {
        // The same name is passed to the filter's and its highlight provider's constructors, so
        // factories, visualization and highlights all refer to one key.
        String filterName = "INVISIBLEELEMENTS";
        pluginManager.register( ISortFilterFactory.class, new SortFilterFactoryBase( filterName, //
                InvisibleObjectsFilter.class ) );
        pluginManager.register( IResultFilterFactory.class, new ResultFilterFactoryBase( filterName, //
                InvisibleResultFilter.class ) );
        // The visualization uses the filter's OUTLINE colour, the same colour given to every
        // highlight of a dropped element, with the plugin class as its last argument.
        pluginManager.register( SortFilterVisualization.class, new SortFilterVisualization( filterName, //
                InvisibleObjectsFilter.OUTLINE, getClass() ) );

        // pdfcserver is only an optional dependency, so the configuration structure provider is
        // registered just when that plugin is present.
        if( pluginManager.isPluginLoaded( "pdfcserver" ) )
        {
            pluginManager.register( ConfigStructureProvider.class, new InvisibleElementsStructureProvider() );
        }
    }

    @Override
    public void init( ServerPluginManager pluginManager )
    {
        //not used      
    }

    @Override
    public void restart()
    {
        // not used
    }

}
