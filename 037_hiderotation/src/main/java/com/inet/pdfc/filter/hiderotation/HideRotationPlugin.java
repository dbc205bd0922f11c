/*
 * Plugs rotated-text exclusion into the comparison by registering a sort filter factory that
 * builds HideRotationFilter, plus a help provider and, when the server plugin is present, a
 * configuration structure provider. Registration happens in registerHelp and registerExtension,
 * and the plugin keeps no state, so init, reset and restart do nothing.
 */
package com.inet.pdfc.filter.hiderotation;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * Plugin to exclude rotated text.
 */
@PluginInfo(id = "filter.hiderotation",
            dependencies = "pdfc",
            optionalDependencies = "pdfcserver;help",
            description = "Excludes rotated text from the comparison.",
            description_de = "Schließt gedrehten Text aus dem Vergleich aus.",
            group = "pdfc.filter",
            version = "20.10",
            icon = "com/inet/pdfc/filter/hiderotation/structure/hiderotation_48.png")
public class HideRotationPlugin implements ServerPlugin {

    @Override
    public void init( ServerPluginManager manager ) {
        // not needed
    }

    @Override
    public void registerHelp( HelpProviderContainer container ) {
        // Builds the help entry as an anonymous subclass of HelpProviderImpl with the arguments as
        // given.
        HelpProviderImpl hider = new HelpProviderImpl( "property", 2511, null ) {
        };
        container.add( hider, new String[0] );
    }

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // The factory is keyed "HIDEROTATEDTEXT" and passes an empty property array, so the filter
        // declares no PDFCProperty settings of its own.
        spm.register( ISortFilterFactory.class, new SortFilterFactoryBase( "HIDEROTATEDTEXT", HideRotationFilter.class, new PDFCProperty[0] ) );
        // the configuration structure is only available with the server
        if( spm.isPluginLoaded( "pdfcserver" ) ) {
            // The server is only an optional dependency, so without it the filter still works but
            // gets no configuration structure.
            spm.register( ConfigStructureProvider.class, new com.inet.pdfc.filter.hiderotation.structure.HideRotationStructureProvider() );
        }
    }

    @Override
    public void reset() {
        // nothing to do
    }

    @Override
    public void restart() {
        // nothing to do
    }

}
