/*
 * Registers the header and footer filter with the server plugin manager. It adds a sort filter
 * factory for HeaderFooterFilter, a separate filter instance that draws profile highlights, and a
 * gray visualization. When the web GUI plugin is loaded, it also registers the profile UI
 * extension, the slider script and the stylesheet. If the theme plugin is loaded too, it adds a
 * theme-aware less file. The init, reset and restart methods do nothing, so all registration
 * happens in registerExtension.
 */
package com.inet.pdfc.filter.headerfooter;

import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.file.JavaScriptModule;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.headerfooter.profile.HeaderFooterProfileExtension;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.pdfc.plugin.ProfileHighlighter;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.theme.server.ThemeResource;

import java.awt.Color;
import java.net.URL;

/**
 * A {@link ServerPlugin} that registers the {@link HeaderFooterFilter}.
 */
@PluginInfo( id = "filter.headerfooter",//
             dependencies = "pdfc",//
             optionalDependencies = "pdfcserver;help;comparison.webgui;theme",//
             group = "pdfc.filter;comparisons",//
             version = "26.10.216",//
             icon = "com/inet/pdfc/filter/headerfooter/structure/headerfooter_48.png" )
public class HeaderFooterPlugin implements ServerPlugin
{

    public void registerHelp( HelpProviderContainer container )
    {
        // The help provider is added under the comparison topic with a null permission, so no
        // permission is attached to it.
        container.add( new HelpProviderImpl( "comparison", 2535, (Permission)null ) {}, new String[0] );
    }

    /**
     * {@inheritDoc}
     */
    public void registerExtension( ServerPluginManager pluginManager )
    {
        // The factory gets the filter class rather than an instance, together with the two
        // fixed-size properties that setProfile reads to set up the header and footer lines.
        pluginManager.register( ISortFilterFactory.class, new SortFilterFactoryBase( HeaderFooterFilter.FILTER_NAME, HeaderFooterFilter.class,
                                                                                     new PDFCProperty[] { PDFCProperty.FIXED_HEADER_SIZE, PDFCProperty.FIXED_FOOTER_SIZE } ) );
        // This instance is used only through getPageHighlight, which reads the header, footer and
        // filter settings straight from the given profile, so setProfile is never called on it.
        pluginManager.register( ProfileHighlighter.class, new HeaderFooterFilter() );
        // Gray is the same color that HeaderFooterDetectionResult uses for detected header and
        // footer areas.
        pluginManager.register( SortFilterVisualization.class, new SortFilterVisualization( HeaderFooterFilter.FILTER_NAME, Color.GRAY, getClass() ) );

        // web gui parts
        if( pluginManager.isPluginLoaded( "comparison.webgui" ) )
        {
            pluginManager.register( ProfileUIBuilderExtension.class, new HeaderFooterProfileExtension() );

            // Client JavaScript API
            JavaScriptModule.registerJavaScriptModule( pluginManager, HeaderFooterPlugin.class,
                                                       "client/kytos/ui-pdfc-header-footer-slider.js" );

            // Css
            FileCombiner.CombinedFile style = new FileCombiner.CombinedFile( "text/css; charset=utf-8", //
                                                                             new URL[] { HeaderFooterPlugin.class.getResource( "client/css/header-footer-filter.css" ) } );
            // The filter's stylesheet is combined into the remotegui defaulttheme.css bundle
            // instead of being served as a file of its own.
            pluginManager.register( CombinedFileDescription.class,
                                    new CombinedFileDescription( "remotegui", 112, "defaulttheme.css", style ) );

            // The theme is an optional dependency, so the less resource is registered only when
            // that plugin is present.
            if( pluginManager.isPluginLoaded( "theme" ) )
            {
                // this has to produce a valid less, which is used to style some elements based on the active theme
                pluginManager.register( ThemeResource.class,
                                        new ThemeResource( "remotegui", HeaderFooterPlugin.class
                                            .getResource( "client/css/header-footer-filter.less" ) ) );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void init( ServerPluginManager pluginManager )
    {
        // nothing to do
    }

    public void reset()
    {
        // nothing to do
    }

    public void restart()
    {
        // nothing to do
    }
}
