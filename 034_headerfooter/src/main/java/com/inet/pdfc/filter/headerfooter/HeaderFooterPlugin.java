/*
 * Registers the header and footer filter with the plugin manager: a sort filter factory for
 * HeaderFooterFilter tied to the fixed header and footer size properties, a filter instance that
 * serves profile highlights, a gray visualization, and a configuration structure provider when the
 * server plugin is present. It also adds a help entry, while the lifecycle hooks do nothing.
 */
package com.inet.pdfc.filter.headerfooter;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.headerfooter.structure.HeaderFooterStructureProvider;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.pdfc.plugin.ProfileHighlighter;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

import java.awt.Color;

@PluginInfo(id = "filter.headerfooter", dependencies = "pdfc", optionalDependencies = "pdfcserver;help", description = "Enables automatic detection or manual selection of headers and footers.", description_de = "Ermöglicht die automatische Erkennung oder manuelle Einstellung von Kopf- und Fußzeilen.", group = "pdfc.filter", version = "6.2", icon = "com/inet/pdfc/filter/headerfooter/structure/headerfooter_48.png")
public class HeaderFooterPlugin implements ServerPlugin
{
    /**
     * No setup is needed here, since all registration happens in registerExtension.
     */
    public void init( ServerPluginManager pluginManager )
    {

        // unused
    }

    public void restart()
    {

        // unused
    }

    public void reset()
    {

        // unused
    }

    public void registerHelp( HelpProviderContainer help )
    {

        help.add( new HelpProviderImpl( "comparison", 2535, null )
        {

        }, new String[0] );
    }

    /**
     * The highlight instance registered below never gets setProfile, because getPageHighlight
     * reads enablement and fixed sizes from the profile it is passed on each call.
     */
    public void registerExtension( ServerPluginManager pluginManager )
    {
        // filter itself
        pluginManager.register( ISortFilterFactory.class, new SortFilterFactoryBase( HeaderFooterFilter.FILTER_NAME,
                HeaderFooterFilter.class, new PDFCProperty[]{ PDFCProperty.FIXED_HEADER_SIZE,
                        PDFCProperty.FIXED_FOOTER_SIZE } ) );

        // profile highlights
        pluginManager.register( ProfileHighlighter.class, new HeaderFooterFilter() );

        // visualization
        pluginManager.register( SortFilterVisualization.class, new SortFilterVisualization(
                HeaderFooterFilter.FILTER_NAME, Color.GRAY, HeaderFooterPlugin.this.getClass() ) );

        // profile configuration
        if( pluginManager.isPluginLoaded( "pdfcserver" ) )
        {
            // Only registered when pdfcserver is loaded, since it is an optional dependency of
            // this plugin.
            pluginManager.register( ConfigStructureProvider.class, new HeaderFooterStructureProvider() );
        }

    }

}
