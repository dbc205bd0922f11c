/*
 * Registers the URL lookup filter with the server. The same UrlLookupFilter class is registered
 * both as a sort filter and as a result filter under one extension name, together with the
 * annotation link post comparer, the message bundle and the profile UI extension. The static
 * logger and messages are shared with the other classes of the package for error logging and
 * localized texts.
 */
package com.inet.pdfc.filter.urllookup;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.filter.urllookup.profile.UrlLookupProfileExtension;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.generator.filter.TypeFilterPostComparerFactory;
import com.inet.pdfc.generator.resultfilter.IResultFilterFactory;
import com.inet.pdfc.generator.resultfilter.ResultFilterFactoryBase;
import com.inet.pdfc.i18n.I18nMessageToBundleProvider;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Main plugin class which registeres the {@link com.inet.pdfc.filter.urllookup.UrlLookupFilter} to the server.
 * 
 */
@PluginInfo( // 
        id = "filter.urllookup", // 
        dependencies = "pdfc", // 
        optionalDependencies = "pdfcserver;help", // 
        group = "pdfc.filter", // 
        version = "26.10.216", //
        icon = "com/inet/pdfc/filter/urllookup/structure/filter_table_48.png" //
)
public class UrlLookupPlugin implements ServerPlugin
{

    /**
     * Package visible; URLChecker logs failed lookups through it.
     */
    static final Logger logger = LogManager.getLogger( "ComparisonFilter" );

    /**
     * Configuration key of the filter state (on/off).
     */
    public static final ConfigKey FILTER_KEY = new ConfigKey( "pdfc.filter.URLLOOKUP", Boolean.TRUE.toString(), Boolean.class );

    /**
     * Name of the filter as referenced in the configs. Should be capitalized
     */
    public final static String EXTENSION_NAME = "URLLOOKUP";

    /**
     * I18n messages of the plugin.
     */
    final static I18nMessages messages = new I18nMessages( "com.inet.pdfc.filter.urllookup.i18n.LanguageResources", UrlLookupPlugin.class );

    /**
     * Nothing to initialize.
     * 
     * @param manager The plugin manager of the server.
     */
    @Override
    public void init( ServerPluginManager manager )
    {

    }

    /**
     * Adds the {@link com.inet.pdfc.filter.urllookup.UrlLookupFilter} filter to the server.
     * 
     * @param manager The plugin manager of the server.
     */
    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        // Registered twice so the filter takes part in both page processing and result filtering;
        // each factory is given the class rather than a shared instance.
        manager.register( ISortFilterFactory.class, new SortFilterFactoryBase( EXTENSION_NAME, UrlLookupFilter.class ) );
        manager.register( IResultFilterFactory.class, new ResultFilterFactoryBase( EXTENSION_NAME, UrlLookupFilter.class ) );
        // A second I18nMessages for the same bundle is created here, bound to this plugin
        // instance, for the message bundle provider.
        manager.register( Msg.ResourceBundleProvider.class, new I18nMessageToBundleProvider( "filter.urllookup", new I18nMessages( "com.inet.pdfc.filter.urllookup.i18n.LanguageResources", this ) ) );

        // The post comparer is registered through DynamicExtensionManager rather than the server
        // plugin manager.
        DynamicExtensionManager.getInstance().register( TypeFilterPostComparerFactory.class, new URLLookupFilterAcceptor() );

        manager.register( ProfileUIBuilderExtension.class, new UrlLookupProfileExtension() );
    }

    /**
     * Resets the plugin when it is unloaded.
     */
    @Override
    public void reset()
    {
        // nothing to do
    }

    /**
     * Restart the plugin.
     */
    @Override
    public void restart()
    {
        // nothing to do
    }
}
