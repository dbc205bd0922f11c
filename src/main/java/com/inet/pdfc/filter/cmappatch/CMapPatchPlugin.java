/*
 * Plugs the CMap patch filter into the server. registerExtension registers a factory that creates
 * CMapPatchFilter under the name CMAPPATCH, and registers a profile UI only when the web GUI
 * plugin is loaded. The other lifecycle hooks are empty. The logger and the config key, whose
 * default is false, are public constants for the rest of the filter's code.
 */
package com.inet.pdfc.filter.cmappatch;

import com.inet.config.ConfigKey;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.filter.cmappatch.profile.CMapPatchProfileUI;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Registers the filter that reads the text of fonts without a unicode mapping (a broken CMap) with OCR.
 */
@PluginInfo( id = "filter.cmappatch", dependencies = "pdfc", optionalDependencies = "pdfcserver;help;comparison.webgui",
             group = "pdfc.filter;comparisons;pdfc.ocr", version = "26.10.216",
             icon = "com/inet/pdfc/filter/cmappatch/structure/cmappatch_48.png" )
public class CMapPatchPlugin implements ServerPlugin
{
    /**
     * The name of the filter in the FILTERS list of the profile.
     */
    public static final String EXTENSION_NAME = "CMAPPATCH";

    /**
     * The logger of the filters.
     */
    public static final Logger LOGGER = LogManager.getLogger( "ComparisonFilter" );

    /**
     * The key of the filter switch, off by default.
     */
    public static final ConfigKey FILTER_KEY = new ConfigKey( "pdfc.filter." + EXTENSION_NAME, Boolean.FALSE.toString(), Boolean.class );

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // no help pages of its own
    }

    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // The factory is registered under EXTENSION_NAME, so that name must match the entry in a
        // profile's filter list.
        serverPluginManager.register( ISortFilterFactory.class, new SortFilterFactoryBase<>( EXTENSION_NAME, CMapPatchFilter.class ) );
        // comparison.webgui is only an optional dependency, so the UI extension is registered only
        // when that plugin is present.
        if( serverPluginManager.isPluginLoaded( "comparison.webgui" ) )
        {
            serverPluginManager.register( ProfileUIBuilderExtension.class, new CMapPatchProfileUI() );
        }
    }

    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // nothing to init
    }

    @Override
    public void reset()
    {
        // no caches
    }

    @Override
    public void restart()
    {
        // nothing to restart
    }
}
