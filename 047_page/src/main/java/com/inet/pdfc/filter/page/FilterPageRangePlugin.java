/*
 * Wires the page range filter into the plugin system: static properties and configuration keys
 * describe the two per-document page ranges and the on/off switch, and registerExtension publishes
 * PageRangeFilter as both a sort filter and a result filter, plus its highlight color, messages
 * and, with the server plugin present, its settings structure. CONFIGTOPROPERTY links each range
 * configuration key to its profile property, so that PageRangeStructureProvider can save, validate
 * and enable the range fields by looking up the key.
 */
package com.inet.pdfc.filter.page;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.page.structure.PageRangeStructureProvider;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.pdfc.generator.resultfilter.IResultFilterFactory;
import com.inet.pdfc.generator.resultfilter.ResultFilterFactoryBase;
import com.inet.pdfc.i18n.I18nMessageToBundleProvider;
import com.inet.pdfc.i18n.Msg;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

import java.util.HashMap;

/**
 * Plugin that enables the page range filter.
 *
 */
@PluginInfo(id = "filter.pagerange", dependencies = "pdfc", optionalDependencies = "pdfcserver;help", description = "A filter to set the page ranges to be compared.", description_de = "Ein Filter der die Seitenbereiche, die miteinander verglichen werden sollen, festlegt.", group = "pdfc.filter", version = "6.2", icon = "com/inet/pdfc/filter/page/structure/filter_page_48.png")
public class FilterPageRangePlugin implements ServerPlugin
{

    /**
     * Logger for the page Range filter
     */
    public static final Logger LOGGER = LogManager.getLogger("ComparisonFilter");

    /**
     * Constant for the activation of the filter. Has to match the name used in the filter list of the profile.
     */
    public static final String EXTENSION_NAME = "PAGERANGE";

    /**
     * the page range for the first compare document
     */
    public final static PDFCProperty<?> PAGERANGE1 = new PDFCProperty<>("PAGERANGE_DOCUMENT1", "",
                                                                        new String[]{});

    /**
     * the page range for the second compare document
     */
    public final static PDFCProperty<?> PAGERANGE2 = new PDFCProperty<>("PAGERANGE_DOCUMENT2", "",
                                                                        new String[]{});

    /**
     * The configuration key for the {@link PDFCProperty} {@link #PAGERANGE1}
     */
    public final static ConfigKey      PAGERANGE1_KEY = new ConfigKey("pdfc.filter." + PAGERANGE1.name(), "0",
                                                                      String.class);

    /**
     * the configuration key for the {@link PDFCProperty} {@link #PAGERANGE2}
     */
    public final static ConfigKey      PAGERANGE2_KEY = new ConfigKey("pdfc.filter." + PAGERANGE2.name(), "0",
                                                                      String.class);

    /**
     * the configuration key for the filter
     */
    public static final ConfigKey FILTER_KEY         = new ConfigKey("pdfc.filter." + EXTENSION_NAME, Boolean.TRUE.toString(),
                                                                      Boolean.class);

    /**
     * map from {@link ConfigKey} to {@link PDFCProperty}
     */
    public static final HashMap<ConfigKey, PDFCProperty<?>> CONFIGTOPROPERTY = new HashMap<>();
    /**
     * Both range keys must be entered here, because PageRangeStructureProvider only saves,
     * validates and enables the keys found in this map; a key missing from it would be handed to
     * the default save and never reach the profile.
     */
    static
    {
        CONFIGTOPROPERTY.put(PAGERANGE1_KEY, PAGERANGE1);
        CONFIGTOPROPERTY.put(PAGERANGE2_KEY, PAGERANGE2);
    }

    /**
     * Internationalized messages for the {@link FilterPageRangePlugin}.
     *
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.pdfc.filter.page.structure.i18n.LanguageRessources",
                                                            FilterPageRangePlugin.class);

    /**
     * No state is held, so these lifecycle hooks stay empty; all registration happens in
     * registerExtension.
     */
    @Override
    public void init(ServerPluginManager serverPluginManager)
    {
        // Nothing to init here
    }

    @Override
    public void reset()
    {
        // Nothing to reset
    }

    @Override
    public void restart()
    {
        // Nothing to restart
    }

    @Override
    public void registerHelp(HelpProviderContainer container)
    {
        // Registers an empty anonymous subclass of the help provider under the "comparison" key.
        container.add(new HelpProviderImpl("comparison", 2510, null)
        {
            // Just a marker class
        });
    }

    @Override
    public void registerExtension(ServerPluginManager serverPluginManager)
    {
        // The extension name is also what PageRangeFilter.setProfile looks for in the profile's
        // filter list, so the registered filter only drops pages when the profile lists it.
        serverPluginManager.register(ISortFilterFactory.class,
                                     new SortFilterFactoryBase(EXTENSION_NAME, PageRangeFilter.class,
                                                               new PDFCProperty[]{PAGERANGE1, PAGERANGE2}));
        // The same class serves as result filter: filterResult moves an added or removed group
        // whose midpoint lands on an ignored page back to the last page still in range.
        serverPluginManager.register(IResultFilterFactory.class, new ResultFilterFactoryBase(EXTENSION_NAME, PageRangeFilter.class));
        // Registers the same color that sortOrFilterPage uses to fill ignored pages, so that the
        // view can show those highlights in that color.
        serverPluginManager.register(SortFilterVisualization.class,
                                     new SortFilterVisualization(EXTENSION_NAME, PageRangeFilter.HIGHLIGHT_COLOR, getClass()));

        // A second message set is built on the same bundle as MSG, but bound to this plugin
        // instance, and offered under the plugin id.
        serverPluginManager.register(Msg.ResourceBundleProvider.class,
                                     new I18nMessageToBundleProvider("filter.pagerange",
                                                                     new I18nMessages("com.inet.pdfc.filter.page.structure.i18n.LanguageRessources",
                                                                                      this)));
        // The structure provider builds on the server's profile structure provider, and
        // "pdfcserver" is only an optional dependency, so registering it without that plugin
        // loaded is skipped.
        if (serverPluginManager.isPluginLoaded("pdfcserver"))
        {
            serverPluginManager.register(ConfigStructureProvider.class, new PageRangeStructureProvider());
        }
    }

}
