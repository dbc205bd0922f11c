/*
 * Registers the regular-expression word filter with the plugin manager: a sort filter factory that
 * creates RegexSortFilter under the key "REGEXP", a color for showing its matches, and a help
 * entry. When the optional "pdfcserver" plugin is loaded, it also registers the web configuration
 * provider and a script that goes into the remote GUI's combined "configAppExtras.js". The three
 * lifecycle hooks do nothing, so all setup happens in registerExtension.
 */
package com.inet.pdfc.filter.regex;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

import java.awt.Color;

/**
 * Plugin to have a regular expression filtering.
 * Regular expression can be defined to match text
 */
@PluginInfo(id = "filter.regex", description = "Removes words from the comparison model based on a plain-text or regular expression pattern.", description_de = "Entfernt Wörter aus dem Vergleichsmodell, die auf einfachen Text oder regulären Ausdrucksmustern basieren.", group = "pdfc.filter", version = "6.2", dependencies = "pdfc", icon = "com/inet/pdfc/filter/regex/structure/regex_48.png", optionalDependencies = "pdfcserver;help")
public class RegexPlugin implements ServerPlugin
{
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // Adds an anonymous HelpProviderImpl subclass for the "comparison" help key with id 2560,
        // passing an empty array as the second argument.
        container.add( new HelpProviderImpl( "comparison", 2560, null ) {}, new String[0] );
    }

    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // The factory and the visualization below use the same key "REGEXP"; renaming one without
        // the other would leave them registered under different keys.
        serverPluginManager.register( ISortFilterFactory.class, new SortFilterFactoryBase( "REGEXP",
                                                                                          RegexSortFilter.class ) );
        // RGB 192,0,0 is a dark red, and an alpha of 128 out of 255 makes it about half
        // transparent.
        serverPluginManager.register( SortFilterVisualization.class, new SortFilterVisualization( "REGEXP",
                                                                                                  new Color( 192, 0, 0, 128 ), getClass() ) );

        // The provider and script registered here depend on server types, so this block runs only
        // when "pdfcserver", which is declared as an optional dependency, is present.
        if( serverPluginManager.isPluginLoaded( "pdfcserver" ) ) // only if server core is available
        {
            serverPluginManager.register( ConfigStructureProvider.class,
                                          new com.inet.pdfc.filter.regex.structure.RegexFilterStructureProvider() );

            FileCombiner.CombinedFile combinedFileJS = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
            // The script is looked up on the classpath through this class; getResource returns
            // null if the file is not packaged.
            combinedFileJS.add( getClass().getResource( "/com/inet/pdfc/filter/regex/structure/filterrenderer.js" ) );
            serverPluginManager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "configAppExtras.js",
                                                                                                      combinedFileJS ) );
        }
    }

    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // nothing to do
    }

    @Override
    public void reset()
    {
        // nothing to do
    }

    @Override
    public void restart()
    {
        // nothing to do
    }
}
