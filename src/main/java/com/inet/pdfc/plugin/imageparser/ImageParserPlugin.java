/*
 * Plugs an image parser into the server: on extension registration it hands an image document
 * factory and a configuration structure provider to the plugin manager, and it adds one help
 * entry. It also defines two parser settings, the rendering DPI (default 300) and whether the
 * reference document's scale is used (default true). The plugin keeps no instance state, so init,
 * reset and restart have no work to do.
 */
package com.inet.pdfc.plugin.imageparser;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.ParserSetting;
import com.inet.pdfc.plugin.imageparser.structure.ImageParserStructureProvider;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * {@link ServerPlugin} registering the {@link DocumentFactory} for the Image Parser.
 */
@PluginInfo( id = "parser.image", //
        dependencies = "pdfc", //
        group = "pdfc.supported.documents;comparisons", //
        packages = "com.inet.pdfc.plugin.imageparser", //
        version = "26.4.216", //
        icon = "com/inet/pdfc/plugin/imageparser/structure/parser_img_48.png" )
public class ImageParserPlugin implements ServerPlugin {

    /**
     * Whether to use the reference document's scale.
     */
    public static final ParserSetting<Boolean> USE_REF_DOC_SCALE = new ParserSetting<>("image.useref", "true", Boolean.class);

    /**
     * Logger for the image parser.
     */
    public static final Logger LOGGER = LogManager.getLogger( "ImageParser" );

    /**
     * DPI to use when creating image lists.
     */
    public static final ParserSetting<Integer> DPI = new ParserSetting<>( "parser.image.dpi", "300", Integer.class );

    /**
     * Override empty constructor for usage of javadoc.
     */
    public ImageParserPlugin() {
        // implicitly empty.
    }

    @Override
    public void registerHelp( HelpProviderContainer hpContainer ) {
        // Adds a help entry under the key "parser"; the null is cast to Permission so the call
        // resolves to the constructor that takes a Permission.
        hpContainer.add( new HelpProviderImpl( "parser", 2252, (Permission)null ) {/*empty*/} );
    }

    /**
     * Left empty because nothing has to be prepared before registerExtension runs.
     */
    @Override
    public void init( ServerPluginManager serverPluginManager ) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void registerExtension( ServerPluginManager serverPluginManager ) {
        // Both objects are created fresh on each call and registered under their interface types.
        serverPluginManager.register( DocumentFactory.class, new ImageDocumentFactory() );
        serverPluginManager.register( ConfigStructureProvider.class, new ImageParserStructureProvider() );
    }

    @Override
    public void restart() {
    }

}
