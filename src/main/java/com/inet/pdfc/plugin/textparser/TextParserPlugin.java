package com.inet.pdfc.plugin.textparser;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.ParserSetting;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.textparser.structure.TextParserStructureProvider;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * Document parser for txt
 *
 */
@PluginInfo(id = "parser.text",
        dependencies = "pdfc",
        group = "pdfc.supported.documents;comparisons",
        packages = "com.inet.pdfc.plugin.textparser",
        version = "24.10.284",
        icon = "com/inet/pdfc/plugin/textparser/structure/parser_txt_48.png")
public class TextParserPlugin implements ServerPlugin {

    /**
     * Shared logging instance.
     */
    public final static Logger LOGGER = LogManager.getLogger( "TextParser" );

    /**
     * width of generated document pages in point. Default: 600
     */
    public static final ParserSetting<Integer> PAGE_SIZE_WIDTH = new ParserSetting<Integer>( "page.size.width", "600", Integer.class );

    /**
     * height of generated document pages in point. Default: 800
     */
    public static final ParserSetting<Integer> PAGE_SIZE_HEIGHT = new ParserSetting<Integer>( "page.size.height", "800", Integer.class );

    /**
     * The margin on north in pt
     */
    public static final ParserSetting<Integer> MARGIN_NORTH = new ParserSetting<Integer>( "margin.north", "10", Integer.class );

    /**
     * The margin on east in pt
     */
    public static final ParserSetting<Integer> MARGIN_EAST = new ParserSetting<Integer>( "margin.east", "10", Integer.class );

    /**
     * The margin on south in pt
     */
    public static final ParserSetting<Integer> MARGIN_SOUTH = new ParserSetting<Integer>( "margin.south", "10", Integer.class );

    /**
     * The margin on west in pt
     */
    public static final ParserSetting<Integer> MARGIN_WEST = new ParserSetting<Integer>( "margin.west", "10", Integer.class );

    /**
     * font size for regular text in generated output in point
     */
    public static final ParserSetting<Integer> FONT_SIZE = new ParserSetting<Integer>( "font.size", "10", Integer.class );

    /**
     * regular font for generated output. May be any font name available
     */
    public static final ParserSetting<String> FONT_NAME = new ParserSetting<String>( "font.name", "Monospace", String.class );

    /**
     * number of characters between tab stops
     */
    public static final ParserSetting<Integer> TAB_SIZE = new ParserSetting<Integer>( "tab.size", "4", Integer.class );

    /**
     * The line distance in the text.
     */
    public static final ParserSetting<Integer> LINE_DISTANCE = new ParserSetting<Integer>( "line.distance", "5", Integer.class );

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.plugin.ServerPlugin#registerHelp(com.inet.plugin.HelpProviderContainer)
     */
    @Override
    public void registerHelp( HelpProviderContainer container ) {
        container.add( new HelpProviderImpl( "parser", 2251, null ) {}, new String[0] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager serverPluginManager ) {
        // Registers the text document factory and the configuration structure as extensions of
        // this plugin. Nothing else is set up at start.
        serverPluginManager.register( DocumentFactory.class, new TextDocumentFactory() );
        serverPluginManager.register( ConfigStructureProvider.class, new TextParserStructureProvider() );
    }

    /**
     * The settings above are read whenever a PageSettings is constructed, so nothing needs
     * preparing here.
     */
    @Override
    public void init( ServerPluginManager serverPluginManager ) {
        // no special plugin initialization necessary
    }

    /**
     * No state is kept, so reset and restart have nothing to clear.
     */
    @Override
    public void reset() {
        // do nothing
    }

    @Override
    public void restart() {
        // no special restart necessary
    }
}
