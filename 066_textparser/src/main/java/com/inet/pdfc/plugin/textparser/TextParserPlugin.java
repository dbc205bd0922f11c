/*
 * Plugin entry point for plain text comparison. At registration it adds a TextDocumentFactory as
 * the DocumentFactory, adds a TextParserStructureProvider for the configuration structure, and
 * registers a help page. The static ParserSetting constants hold the keys and default values of
 * the page layout. ParserLayoutSettings reads them against the current user's settings, or against
 * defaults when no user account is present. The init, reset and restart hooks do nothing, so the
 * plugin keeps no state of its own.
 */
package com.inet.pdfc.plugin.textparser;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.ParserSetting;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.textparser.structure.TextParserStructureProvider;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * The plugin describer.
 */
@PluginInfo( id = "parser.text", //
             version = "26.10.216", //
             dependencies = { "pdfc" }, //
             group = "pdfc.supported.documents;comparisons", //
             icon = "com/inet/pdfc/plugin/textparser/structure/parser_txt_48.png", //
             packages = "com.inet.pdfc.plugin.textparser" //
)
public class TextParserPlugin implements ServerPlugin
{
    /**
     * Logger of text parser
     */
    public static final Logger LOGGER = LogManager.getLogger( "TextParser" );


    // Defaults are given as strings next to the target type. Together the page defaults describe a
    // 600 by 800 page with a margin of 10 on each side.
    public static final ParserSetting<Integer> PAGE_SIZE_WIDTH = new ParserSetting<Integer>( "page.size.width", "600", Integer.class );

    public static final ParserSetting<Integer> PAGE_SIZE_HEIGHT = new ParserSetting<Integer>( "page.size.height", "800", Integer.class );

    public static final ParserSetting<Integer> MARGIN_NORTH = new ParserSetting<Integer>( "margin.north", "10", Integer.class );

    public static final ParserSetting<Integer> MARGIN_EAST = new ParserSetting<Integer>( "margin.east", "10", Integer.class );

    public static final ParserSetting<Integer> MARGIN_SOUTH = new ParserSetting<Integer>( "margin.south", "10", Integer.class );

    public static final ParserSetting<Integer> MARGIN_WEST = new ParserSetting<Integer>( "margin.west", "10", Integer.class );

    public static final ParserSetting<Integer> FONT_SIZE = new ParserSetting<Integer>( "font.size", "10", Integer.class );

    public static final ParserSetting<String> FONT_NAME = new ParserSetting<String>( "font.name", "Monospaced", String.class );

    public static final ParserSetting<Integer> TAB_SIZE = new ParserSetting<Integer>( "tab.size", "4", Integer.class );

    public static final ParserSetting<Integer> LINE_DISTANCE = new ParserSetting<Integer>( "line.distance", "5", Integer.class );


    /**
     * Constructor of the TextParserPlugin.
     */
    public TextParserPlugin()
    {

    }

    @Override
    public void registerHelp( HelpProviderContainer hpc )
    {
        // The cast turns the null into a typed Permission[] argument, and the empty braces create
        // an anonymous subclass with no overrides.
        hpc.add( new HelpProviderImpl( "parser", 2251, (Permission[])null ) {}, new String[0] );
    }

    // Nothing to initialize here; the parser's work starts only from the extensions registered in
    // registerExtension.
    @Override
    public void init( ServerPluginManager serverpluginmanager )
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

    @Override
    public void registerExtension( ServerPluginManager extensionregistrable )
    {
        // The factory decides by file name extension which inputs become TextDocument instances.
        extensionregistrable.register( DocumentFactory.class, new TextDocumentFactory() );
        extensionregistrable.register( ConfigStructureProvider.class, new TextParserStructureProvider() );
    }
}
