/*
 * Registers the page-range filter with the plugin manager and declares the profile and config
 * settings it uses. The filter needs four per-document profile properties: a page range and a
 * count of last pages to drop, for each of the two documents. Each property has a matching config
 * key, and the static map pairs each key with its property. init, reset and restart do nothing.
 * All registration happens in registerExtension: the sort-filter and result-filter factories, the
 * highlight visualization, the message bundle, and (only with the web GUI loaded) the profile
 * editor section.
 */
package com.inet.pdfc.filter.page;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.page.profile.PageRangeProfileUI;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.pdfc.generator.resultfilter.IResultFilterFactory;
import com.inet.pdfc.generator.resultfilter.ResultFilterFactoryBase;
import com.inet.pdfc.i18n.I18nMessageToBundleProvider;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

import java.util.HashMap;

/**
 * Plugin that allows PDF Comparison to compare only this pages from the documents.
 */
@PluginInfo(id = "filter.pagerange",
            dependencies = "pdfc",
            optionalDependencies = "pdfcserver;help",
            initAfter = "filter.area",
            group = "pdfc.filter;comparisons",
            version = "26.10.216",
            icon = "com/inet/pdfc/filter/page/structure/filter_page_48.png")
public class FilterPageRangePlugin implements ServerPlugin {

    /**
     * The logger for this plugin
     */
    public static final Logger LOGGER = LogManager.getLogger("ComparisonFilter");

    /**
     * (public) Name of the extension to enable it in the profile
     */
    public final static String EXTENSION_NAME = "PAGERANGE";

    /*
     * Comparison-server.properties to define standard values
     */
    public static final PDFCProperty<?> PAGERANGE1 = new PDFCProperty<>("PAGERANGE_DOCUMENT1", "");
    public static final PDFCProperty<?> PAGERANGE2 = new PDFCProperty<>("PAGERANGE_DOCUMENT2", "");

    /**
     * PageRangeFilter reads these end properties with getInt as the number of trailing pages to
     * ignore. A value it cannot read leaves the limit at 0, which keeps every page of that
     * document.
     */
    public static final PDFCProperty<?> PAGERANGEEND1 = new PDFCProperty<>("PAGERANGE_END_DOCUMENT1", "");
    public static final PDFCProperty<?> PAGERANGEEND2 = new PDFCProperty<>("PAGERANGE_END_DOCUMENT2", "");

    /**
     * Each key is "pdfc.filter." plus the property name, so PAGERANGE_END_DOCUMENT1 becomes
     * "pdfc.filter.PAGERANGE_END_DOCUMENT1". Every key defaults to "0" and is typed as String.
     */
    public static final ConfigKey PAGERANGE1_KEY = new ConfigKey("pdfc.filter." + PAGERANGE1.name(), "0", String.class);
    public static final ConfigKey PAGERANGE2_KEY = new ConfigKey("pdfc.filter." + PAGERANGE2.name(), "0", String.class);
    public static final ConfigKey PAGERANGEEND1_KEY = new ConfigKey("pdfc.filter." + PAGERANGEEND1.name(), "0", String.class);
    public static final ConfigKey PAGERANGEEND2_KEY = new ConfigKey("pdfc.filter." + PAGERANGEEND2.name(), "0", String.class);

    /**
     * ConfigKey to enable the filter in the comparison-server.properties
     */
    public static final ConfigKey FILTER_KEY = new ConfigKey("pdfc.filter." + EXTENSION_NAME, "true", Boolean.class);

    /**
     * Map of properties of a ConfigKey in the comparison-server.properties
     */
    public final static HashMap<ConfigKey, PDFCProperty<?>> CONFIGTOPROPERTY = new HashMap<>();

    static {
        // add all needed properties for this extension to the map to enable auto conversion and config documentation
        CONFIGTOPROPERTY.put(PAGERANGE1_KEY, PAGERANGE1);
        CONFIGTOPROPERTY.put(PAGERANGE2_KEY, PAGERANGE2);
        CONFIGTOPROPERTY.put(PAGERANGEEND1_KEY, PAGERANGEEND1);
        CONFIGTOPROPERTY.put(PAGERANGEEND2_KEY, PAGERANGEEND2);
    }

    /**
     * Loaded messages for this plugin
     */
    public static final I18nMessages MSG =
            new I18nMessages("com.inet.pdfc.filter.page.structure.i18n.LanguageResources", FilterPageRangePlugin.class);

    /**
     * Left empty because every registration this plugin makes is done in registerExtension.
     */
    @Override
    public void init(ServerPluginManager serverPluginManager) {
    }

    @Override
    public void reset() {

    }

    @Override
    public void restart() {

    }

    @Override
    public void registerHelp(HelpProviderContainer container) {
        // The anonymous subclass body is empty, so the provider behaves exactly like
        // HelpProviderImpl with these arguments and a null permission.
        container.add(new HelpProviderImpl("comparison", 2512, (Permission) null) {
        });
    }

    @Override
    public void registerExtension(ServerPluginManager serverPluginManager) {
        // The factory gets the filter class together with the four properties that belong to this
        // extension.
        SortFilterFactoryBase factory = new SortFilterFactoryBase(EXTENSION_NAME, PageRangeFilter.class,
                                                                  new PDFCProperty[]{PAGERANGE1, PAGERANGE2, PAGERANGEEND1, PAGERANGEEND2});
        // Both hints come from the same message key with a different argument. The sample range
        // list is used for both page-range properties, and "0" is used for both last-pages
        // properties.
        String placeholder1 = MSG.getMsg("pdfc.filter.placeholder_DOCUMENT", "1-5, 8, 11-13");
        String placeholder2 = MSG.getMsg("pdfc.filter.placeholder_DOCUMENT", "0");
        factory.addPlaceholder(PAGERANGE1, placeholder1);
        factory.addPlaceholder(PAGERANGE2, placeholder1);
        factory.addPlaceholder(PAGERANGEEND1, placeholder2);
        factory.addPlaceholder(PAGERANGEEND2, placeholder2);
        serverPluginManager.register(ISortFilterFactory.class, factory);
        // The same class is registered as a result filter because it implements IResultFilter. Its
        // filterResult hands the change list back untouched.
        serverPluginManager.register(IResultFilterFactory.class,
                                     new ResultFilterFactoryBase(EXTENSION_NAME, PageRangeFilter.class));
        // The visualization uses the same HIGHLIGHT_COLOR that the filter fills over ignored
        // pages, so the two match.
        serverPluginManager.register(SortFilterVisualization.class, new SortFilterVisualization(EXTENSION_NAME,
                                                                                               PageRangeFilter.HIGHLIGHT_COLOR, getClass()));
        // This is a second I18nMessages on the same bundle as MSG, bound to this plugin instance
        // rather than to the class.
        serverPluginManager.register(Msg.ResourceBundleProvider.class, new I18nMessageToBundleProvider("filter.pagerange",
                                                                                                       new I18nMessages("com.inet.pdfc.filter.page.structure.i18n.LanguageResources", this)));
        // Without the web GUI plugin, no profile editor section for page ranges is registered.
        if ( serverPluginManager.isPluginLoaded("comparison.webgui")) {
            serverPluginManager.register(ProfileUIBuilderExtension.class, new PageRangeProfileUI());
        }
    }
}
