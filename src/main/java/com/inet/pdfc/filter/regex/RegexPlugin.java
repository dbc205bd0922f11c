package com.inet.pdfc.filter.regex;

import com.inet.config.ConfigKey;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.regex.profile.FilterProfileUI;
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

import java.awt.Color;

/**
 * Plugin declaration for the filter that removes content matching configured text or regular expression patterns.
 *
 */
@PluginInfo( id = "filter.regex",
    dependencies = "pdfc",
    optionalDependencies = "pdfcserver;help",
    packages = "com.inet.pdfc.filter.regex",
    group = "pdfc.filter;comparisons",
    version = "26.10.199",
    icon = "com/inet/pdfc/filter/regex/structure/regex_48.png" )
public class RegexPlugin implements ServerPlugin {

    /**
     * Flag to control if search pattern is a complete word or if it is included somewhere in a word.
     */
    public static final PDFCProperty<Boolean> REGEX_MATCH_WORDS = new PDFCProperty<>( "REGEX_MATCH_WORDS", true );

    /**
     * Flag to control if search pattern is a complete word or if it is included somewhere in a word.
     */
    public static final ConfigKey REGEX_MATCH_WORDS_KEY = new ConfigKey( "pdfc.filter.regex_filter.match_words", Boolean.TRUE.toString(), Boolean.class );


    public void registerHelp( HelpProviderContainer help ) {
        help.add( new HelpProviderImpl( "comparison", 0x0A00, new Permission[] { null } ) {
        } );
    }

    public void registerExtension( ServerPluginManager serverManager ) {
        // REGEX_MATCH_WORDS is the property that RegexFilter.setProfile reads to decide between
        // whole-word and partial matching.
        serverManager.register( ISortFilterFactory.class, new SortFilterFactoryBase( RegexFilter.FILTER_NAME, RegexFilter.class, REGEX_MATCH_WORDS ) );
        // Uses the same translucent red as the filter's highlight markers, so the visualization
        // matches the drawn outlines.
        serverManager.register( SortFilterVisualization.class,
                new SortFilterVisualization( RegexFilter.FILTER_NAME, new Color( 192, 0, 0, 128 ), getClass() ) );
        // Adds the profile UI used to edit the pattern list.
        serverManager.register( ProfileUIBuilderExtension.class, new FilterProfileUI() );
    }

    /**
     * The plugin keeps no state. All registration happens in registerExtension.
     */
    public void init( ServerPluginManager pluginManager ) {
    }

    public void reset() {
    }

    public void restart() {
    }

}
