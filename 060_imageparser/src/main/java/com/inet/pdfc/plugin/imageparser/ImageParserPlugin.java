/*
 * Plugs image parsing into the server by registering a document factory and a configuration
 * structure provider with the plugin manager, plus a help provider. It also declares the shared
 * logger and two parser settings, a resolution defaulting to 300 and a reference-scale flag
 * defaulting to true. Its lifecycle methods keep no state.
 */
package com.inet.pdfc.plugin.imageparser;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.ParserSetting;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * Image parser plugin for PDFC.
 */
@PluginInfo(id = "parser.image", group = "pdfc.supported.documents;comparisons", //
        dependencies = { "pdfc" }, //
        version = "26.10.216", //
        packages = "com.inet.pdfc.plugin.imageparser", //
        icon = "com/inet/pdfc/plugin/imageparser/structure/parser_img_48.png")
public class ImageParserPlugin implements ServerPlugin {

    /**
     * Parser setting whether the scale of the reference document is used.
     */
    public static final ParserSetting<Boolean> USE_REF_DOC_SCALE = new ParserSetting<>("image.useref", "true", Boolean.class);

    /**
     * This logger shall be used for all log messages within this plugin.
     */
    public static final Logger LOGGER = LogManager.getLogger("ImageParser");

    /**
     * Resolution in dpi used for images.
     */
    public static final ParserSetting<Integer> DPI = new ParserSetting<>("parser.image.dpi", "300", Integer.class);

    @Override
    public void registerHelp(HelpProviderContainer help) {
        // Registers the help provider under the "parser" key with a null permission and an empty
        // string array.
        help.add(new HelpProviderImpl("parser", 0x8cc, (Permission)null){}, new String[0]);
    }

    // Does nothing, because all setup happens in registerExtension.
    @Override
    public void init(ServerPluginManager serverPluginManager) {
    }

    @Override
    public void registerExtension(ServerPluginManager pluginManager) {
        // Image documents are produced by this factory, while the provider below supplies the
        // plugin's configuration structure.
        pluginManager.register(DocumentFactory.class, new ImageDocumentFactory());
        pluginManager.register(ConfigStructureProvider.class,
                               new com.inet.pdfc.plugin.imageparser.structure.ImageParserConfigStructureProvider());
    }

    // The plugin holds only static constants, so there is nothing to reset.
    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }

}
