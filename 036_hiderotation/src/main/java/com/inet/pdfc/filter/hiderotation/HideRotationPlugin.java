/*
 * Plugs a filter that excludes rotated text from the comparison into the plugin framework. When
 * the framework asks for extensions, it registers a sort filter factory unconditionally and a
 * configuration structure provider only if the server plugin is present. It also adds a help
 * provider. The init, reset and restart hooks hold no state and do nothing.
 */
package com.inet.pdfc.filter.hiderotation;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.hiderotation.structure.HideRotationStructureProvider;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * Plugin Class
 */
@PluginInfo( id = "filter.hiderotation", dependencies = "pdfc", optionalDependencies = "pdfcserver;help",
        description = "Excludes rotated text from the comparison.",
        description_de = "Schließt gedrehten Text aus dem Vergleich aus.",
        group = "pdfc.filter", version = "6.2", icon = "com/inet/pdfc/filter/hiderotation/structure/hiderotation_48.png" )
public class HideRotationPlugin implements ServerPlugin
{
    /*
     * (non-Javadoc)
     * @see com.inet.plugin.ServerPlugin#registerHelp(com.inet.plugin.HelpProviderContainer)
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // Adds the help entry through an anonymous subclass with an empty body, so it behaves
        // exactly like the base provider.
        container.add( new HelpProviderImpl( "property", 2511, null ) {
        }, new String[0] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // The factory is keyed "HIDEROTATEDTEXT" and builds HideRotatedTextFilter instances, and
        // it is given no PDFCProperty entries.
        spm.register( ISortFilterFactory.class,
                new SortFilterFactoryBase( "HIDEROTATEDTEXT", HideRotatedTextFilter.class, new PDFCProperty[0] ) );
        // "pdfcserver" is only an optional dependency, so this check skips the server-side
        // configuration UI when that plugin is absent.
        if( spm.isPluginLoaded( "pdfcserver" ) )
        {
            spm.register( ConfigStructureProvider.class, new HideRotationStructureProvider() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {

    }
}
