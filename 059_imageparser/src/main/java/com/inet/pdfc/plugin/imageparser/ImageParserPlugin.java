/*
 * Registers the image-file document factory and its configuration structure provider with the
 * plugin manager, and adds a help entry. It also holds two parser settings, the reference-document
 * scale flag and the image DPI with a default of "300", plus a logger shared by the plugin's
 * classes. The init, reset and restart hooks are empty, so all wiring happens in registerHelp and
 * registerExtension.
 */
package com.inet.pdfc.plugin.imageparser;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.ParserSetting;
import com.inet.pdfc.plugin.imageparser.structure.ImageParserConfigStructureProvider;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * Plugin class
 */
@PluginInfo(id = "parser.image", dependencies = { "pdfc" }, description = "Adds support to compare image files.", group = "pdfc.supported.documents", packages = {
    "com.inet.pdfc.plugin.imageparser" }, version = "6.2", icon = "com/inet/pdfc/plugin/imageparser/structure/parser_img_48.png", description_de = "Fügt die Unterstützung zum Vergleichen von Bilddateien hinzu.")
public class ImageParserPlugin implements ServerPlugin
{

    /**
     * Whether to use the scale of the reference document for images
     */
    public static final ParserSetting<Boolean> USE_REF_DOC_SCALE = new ParserSetting<>("image.useref", "true", Boolean.class);

    /**
     * The image parser logger
     */
    public static final Logger LOGGER = LogManager.getLogger("ImageParser");

    /**
     * The resolution in DPI used for images
     */
    public static final ParserSetting<Integer> DPI = new ParserSetting<>("parser.image.dpi", "300", Integer.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp(HelpProviderContainer container)
    {
        // The empty anonymous subclass adds no behaviour to HelpProviderImpl, and the empty array
        // passes no further entries.
        container.add(new HelpProviderImpl("parser", 2252, null)
        {
        }, new String[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager pluginManager)
    {
        // ImageDocumentFactory decides which paths this plugin accepts and builds an ImageDocument
        // or ZipImageDocument for each one it reads.
        pluginManager.register(DocumentFactory.class, new ImageDocumentFactory());
        pluginManager.register(ConfigStructureProvider.class, new ImageParserConfigStructureProvider());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager pluginManager)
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
