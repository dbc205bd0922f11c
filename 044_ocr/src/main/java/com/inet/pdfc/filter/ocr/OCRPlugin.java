/*
 * Registers the OCR comparison filter and its helpers with the server plugin manager, and holds
 * the constants the other OCR classes share: logger, extension name, config key and messages.
 * registerExtension adds a sort/filter factory built on OCRFilter, a replacement provider for OCR
 * text normalization and, only when the pdfcserver plugin is loaded, a configuration structure
 * provider. init adds a profile persistence extension only when at least one OcrFactory extension
 * is registered. reset and restart do nothing, because the plugin keeps no caches or running work.
 */
package com.inet.pdfc.filter.ocr;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.comparator.ReplacementProvider;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.ocr.OcrFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * Plugin to register the OCR filter
 */
@PluginInfo(
        id = "filter.ocr",
        dependencies = "pdfc;ocr.tesseract",
        optionalDependencies = "pdfcserver;help;analysis.language",
        group = "pdfc.filter;comparisons;pdfc.ocr",
        version = "26.4.321",
        icon = "com/inet/pdfc/filter/ocr/structure/filter_scanopt_48.png")
public class OCRPlugin implements ServerPlugin
{

    /** Logger for the ocr plugin */
    public static final Logger LOGGER = LogManager.getLogger( "ComparisonFilter" );

    /** Extension ID */
    public static final String EXTENSION_NAME = "OCR";

    /** ConfigKey for the OCR filter, allows to store if it should be enabled per default */
    public static final ConfigKey FILTER_KEY =
            new ConfigKey( "pdfc.filter." + EXTENSION_NAME, Boolean.FALSE.toString(), Boolean.class );

    /**
     * The localization messages
     */
    public final static I18nMessages MSG =
            new I18nMessages( "com.inet.pdfc.filter.ocr.structure.i18n.LanguageResources", OCRPlugin.class );

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The help provider is an empty anonymous subclass of HelpProviderImpl, passed a
        // permission array that holds one null element.
        container.add( new HelpProviderImpl( "comparison", 2570, new Permission[]{ null } )
        {
        } );
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // The factory links the name "OCR", which profiles list in their FILTERS value, to
        // OCRFilter and declares NORMALIZATION_LEVEL as the filter's only profile property.
        spm.register( ISortFilterFactory.class, new SortFilterFactoryBase( EXTENSION_NAME, OCRFilter.class, new PDFCProperty[]{ OCRFilter.NORMALIZATION_LEVEL } ) );
        spm.register( ReplacementProvider.class, new NormalizationReplacements() );
        // pdfcserver is only an optional dependency, so the configuration structure is registered
        // only when that plugin is present.
        if( spm.isPluginLoaded( "pdfcserver" ) )
        {
            spm.register( ConfigStructureProvider.class, new com.inet.pdfc.filter.ocr.structure.a() );
        }
    }

    @Override
    public void init( ServerPluginManager spm )
    {
        // The persistence extension is registered only when OCR factories exist; with none
        // registered, init adds nothing.
        if (DynamicExtensionManager.getInstance().get(OcrFactory.class).size() >= 1) {
            DynamicExtensionManager.getInstance().register(ProfilePersistence.class, a.a());
        }
    }

    @Override
    public void reset()
    {
        // no caches to reset
    }

    @Override
    public void restart()
    {
        // nothing to stop
    }

}
