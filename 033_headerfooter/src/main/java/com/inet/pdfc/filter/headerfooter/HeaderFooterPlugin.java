/*
 * Registers the header/footer filter with the plugin manager: a factory that builds the filter by
 * name and class, a standalone filter instance that supplies fixed-size header/footer page
 * highlights, and a gray visualization entry. A configuration structure provider is added only
 * when the optional server plugin is loaded. A help provider is registered for the comparison
 * topic.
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

/**
 * Plugin activator for the header/footer filter
 */
@PluginInfo( id = "filter.headerfooter", dependencies = "pdfc", optionalDependencies = "pdfcserver;help", group = "pdfc.filter", icon = "com/inet/pdfc/filter/headerfooter/structure/headerfooter_48.png",
        description = "Enables automatic detection or manual selection of headers and footers.",
        description_de = "Ermöglicht die automatische Erkennung oder manuelle Einstellung von Kopf- und Fußzeilen.",
        version = "20.10")
public class HeaderFooterPlugin implements ServerPlugin
{


    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        final HelpProviderImpl comparisonHelpProvider = new HelpProviderImpl( "comparison", 2535, null )
        {};
        container.add( comparisonHelpProvider );
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // The two listed properties are the fixed header and footer sizes that
        // HeaderFooterFilter.setProfile reads.
        spm.register( ISortFilterFactory.class,
                new SortFilterFactoryBase( HeaderFooterFilter.FILTER_NAME, HeaderFooterFilter.class, new PDFCProperty[]{ PDFCProperty.FIXED_HEADER_SIZE, PDFCProperty.FIXED_FOOTER_SIZE } ) );

        // getPageHighlight reads the profile passed to each call, so this instance needs no
        // setProfile call first.
        spm.register( ProfileHighlighter.class, new HeaderFooterFilter() );

        // Gray matches the color HeaderFooterHighlights uses for detected header and footer
        // rectangles.
        spm.register( SortFilterVisualization.class, new SortFilterVisualization( HeaderFooterFilter.FILTER_NAME, Color.GRAY, getClass() ) );

        // pdfcserver is only an optional dependency, so its config provider is registered only
        // when that plugin is present.
        if(spm.isPluginLoaded( "pdfcserver" )) {
            spm.register( ConfigStructureProvider.class, new HeaderFooterStructureProvider() );
        }
    }

    /**
     * All registration happens in registerExtension, so init, reset and restart have nothing to
     * do.
     */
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
