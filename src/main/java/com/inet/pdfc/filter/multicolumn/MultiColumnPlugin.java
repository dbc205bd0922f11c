/*
 * Registers a multi-column sort filter with the plugin manager, plus a matching visualization, a
 * help entry and, when the web GUI plugin is loaded, a profile UI extension. The plugin keeps no
 * state, so its lifecycle hooks stay empty.
 */
package com.inet.pdfc.filter.multicolumn;

import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.multicolumn.profile.MultiColumnProfileExtension;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * Registers the multi-column filter, its visualization and help.<br>
 * The filter has no configuration options.
 */
@PluginInfo( id = "filter.multicolumn", dependencies = "pdfc",
             optionalDependencies = "pdfcserver;help",
             group = "pdfc.filter;comparisons",
             version = "26.10.230",
             icon = "com/inet/pdfc/filter/multicolumn/structure/multicolumn_48.png")
public class MultiColumnPlugin implements ServerPlugin {

    /**
     * The id of the filter. This is used as identifier when registering the
     * filter.
     */
    public static final String FILTER_KEY = "MULTICOLUMN";

    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        // Passes an empty anonymous subclass of HelpProviderImpl, a permission array with one null
        // entry, and an empty string array.
        helpProviderContainer.add(new HelpProviderImpl("comparison", 2530, new Permission[] { (Permission)null } ) { }, new String[0] );
    }

    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // The empty PDFCProperty array means the factory offers no settings; it binds FILTER_KEY
        // to MultiColumnFilter.
        serverPluginManager.register( ISortFilterFactory.class, new SortFilterFactoryBase(FILTER_KEY, MultiColumnFilter.class, new PDFCProperty[0] ));
        // Uses the same FILTER_KEY as the factory so the outline color belongs to this filter;
        // getClass() supplies the plugin class.
        serverPluginManager.register( SortFilterVisualization.class, new SortFilterVisualization( FILTER_KEY,
                                                                                                  MultiColumnFilter.OUTLINE_COLOR, getClass() ) );
        // Without the "comparison.webgui" plugin no profile extension is registered, and the
        // filter and visualization still are.
        if( serverPluginManager.isPluginLoaded( "comparison.webgui" ) ) {
            serverPluginManager.register( ProfileUIBuilderExtension.class, new MultiColumnProfileExtension());
        }
    }

    /**
     * All registration happens in registerExtension, so startup needs no further setup.
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // nothing to do
    }

    @Override
    public void reset()
    {
        // nothing to reset
    }

    @Override
    public void restart()
    {
        // nothing to  do
    }
}
