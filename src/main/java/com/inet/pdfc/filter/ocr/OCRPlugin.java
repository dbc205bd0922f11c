/*
 * Registers the OCR comparison filter and its supporting extensions with the plugin manager.
 * registerExtension always adds a sort filter factory named "OCR" and the normalization
 * replacements, and adds the profile UI builder only when the "comparison.webgui" plugin is
 * loaded. init registers the OCR profile persistence only if at least one OcrFactory extension is
 * available at that point. The filter's enablement key defaults to false, and reset and restart do
 * nothing.
 */
package com.inet.pdfc.filter.ocr;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.ocr.profile.OcrProfileUIBuilder;
import com.inet.pdfc.generator.comparator.ReplacementProvider;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.ocr.OcrFactory;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * The ocr filter
 */
@PluginInfo( id = "filter.ocr", dependencies = "pdfc;ocr.tesseract", optionalDependencies = "pdfcserver;help;analysis.language",
             group = "pdfc.filter;comparisons;pdfc.ocr", //
             icon = "com/inet/pdfc/filter/ocr/structure/filter_scanopt_48.png", //
             version = "26.10.216")
public class OCRPlugin implements ServerPlugin
{
  /**
   * The logger
   */
  public static final Logger LOGGER = LogManager.getLogger("ComparisonFilter");

  /**
   * The name of the filter in the global filter list
   */
  public static final String EXTENSION_NAME = "OCR";

  /**
   * The key for the filter enablement.
   * It is false by default.
   */
  public static final ConfigKey FILTER_KEY = new ConfigKey("pdfc.filter.OCR", Boolean.FALSE.toString(), Boolean.class);

  /**
   * Message bundle for this plugin, resolved relative to OCRPlugin's class loader.
   */
  public static final I18nMessages MSG = new I18nMessages("com.inet.pdfc.filter.ocr.structure.i18n.LanguageResources", OCRPlugin.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public void registerHelp( HelpProviderContainer hpc )
  {
    // Adds a help provider under the "comparison" key, with a one-element permission array whose
    // element is null.
    hpc.add(new HelpProviderImpl("comparison", 2570, new Permission[] { null })
    {
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void registerExtension( ServerPluginManager serverPluginManager )
  {
    // register the extension
    serverPluginManager.register(ISortFilterFactory.class, new SortFilterFactoryBase(EXTENSION_NAME, OCRFilter.class,
                                                                                    OCRFilter.NORMALIZATION_LEVEL));
    // The replacement provider is registered unconditionally, next to the filter factory.
    serverPluginManager.register(ReplacementProvider.class, new NormalizationReplacements());
    // The profile UI builder depends on the web GUI plugin, so it is skipped when that plugin is
    // not loaded.
    if (serverPluginManager.isPluginLoaded("comparison.webgui")) {
      serverPluginManager.register(ProfileUIBuilderExtension.class, new OcrProfileUIBuilder());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init( ServerPluginManager serverPluginManager )
  {
    // With no OcrFactory registered, no OCR profile persistence is added, so the filter factory is
    // still present but its profile settings are not handled by this plugin.
    if (DynamicExtensionManager.getInstance().get(OcrFactory.class).size() >= 1) {
      DynamicExtensionManager.getInstance().register(ProfilePersistence.class, OcrProfilePersistence.getInstance());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reset()
  {
    // nop
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void restart()
  {
    // nop
  }

}
