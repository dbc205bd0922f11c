/*
 * Registers the Tesseract OCR plugin and decides which OcrFactory the platform uses. Two factories
 * are held in static fields: windowsFactory wraps one shared TesseractLibUsage for the in-process
 * native library, and installedFactory creates a new a on each call. registerExtension registers
 * installedFactory. init then, on Windows only, probes the native library; if the probe succeeds,
 * init replaces that registration with windowsFactory and records the switch in isWindowsActivate
 * and activate. For the unregister in init to find installedFactory, init runs after
 * registerExtension.
 */
package com.inet.pdfc.ocr.tesseract;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.logging.CoreLoggers;
import com.inet.pdfc.ocr.OcrFactory;
import com.inet.pdfc.ocr.OcrUsage;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;

@PluginInfo(//
        id = "ocr.tesseract", //
        dependencies = "pdfc", //
        internal = "jai-imageio-core.jar;jna.jar;tess4j.jar;lept4j.jar", //
        optionalDependencies = "pdfcserver;help", //
        group = "comparisons;pdfc.ocr", //
        version = "26.10.199", //
        icon = "com/inet/pdfc/ocr/tesseract/structure/ocr_48.png"//
)
public class TesseractPlugin implements ServerPlugin {

    /**
     * the I18N messages for this plugin
     */
    public static final I18nMessages       MSGUSAGE          = new I18nMessages("com.inet.pdfc.ocr.tesseract.structure.i18n.LanguageResources", TesseractPlugin.class);

    //Windows binding
    public static OcrFactory               windowsFactory    = new OcrFactory() {

                                                                 // One TesseractLibUsage is returned for every
                                                                 // createInstance call, so its cached probe result
                                                                 // and its language field are shared by all callers.
                                                                 private OcrUsage usage = new TesseractLibUsage();

                                                                 @Override
                                                                 public OcrUsage createInstance() {
                                                                     return usage;
                                                                 }

                                                                 @Override
                                                                 public String getPluginID() {
                                                                     // The identifier returned is a localized message
                                                                     // text for the Windows variant.
                                                                     return MSGUSAGE.getMsg("tesseract.windows");
                                                                 }

                                                                 public String getHelpUrl() {
                                                                     return "help/Tesseractwindows";
                                                                 }

                                                             };

    public static OcrFactory               installedFactory  = new OcrFactory() {

                                                                 @Override
                                                                 public OcrUsage createInstance() {
                                                                     // A new instance is created on each call, unlike
                                                                     // windowsFactory's single shared one.
                                                                     return new a();
                                                                 }

                                                                 @Override
                                                                 public String getPluginID() {
                                                                     return MSGUSAGE.getMsg("tesseract.installed");
                                                                 }

                                                                 public String getHelpUrl() {
                                                                     return "help/Tesseractinstalled";
                                                                 }

                                                             };

    /**
     * Becomes true only after a successful Windows probe in init; otherwise it stays false.
     */
    public static boolean                  isWindowsActivate = false;

    /**
     * The factory in effect: installedFactory until init switches it to windowsFactory.
     */
    public static OcrFactory               activate          = installedFactory;

    public void registerHelp(HelpProviderContainer helpContainer) {
        // The comparison help topic takes a null permission, whereas the configuration topic below
        // is limited to Permission.CONFIGURATION.
        HelpProviderImpl comparison = new HelpProviderImpl("comparison", 2203, (Permission)null) {

        };
        helpContainer.add(comparison);
        ConfigHelpProvider configuration = new ConfigHelpProvider("configuration", 2204, Permission.CONFIGURATION) {

        };
        helpContainer.add(configuration);
    }

    /**
     * {@inheritDoc}
     */
    public void registerExtension(ServerPluginManager serverPluginManager) {
        ServerPluginManager.getInstance().register(ConfigStructureProvider.class, new com.inet.pdfc.ocr.tesseract.structure.a());
        // installedFactory is the default registration; init may replace it on Windows.
        DynamicExtensionManager.getInstance().register(OcrFactory.class, installedFactory);
        CoreLoggers.addLoggers(new String[] { TesseractLibUsage.LOGGER_NAME });
    }

    /**
     * {@inheritDoc}
     */
    public void init(ServerPluginManager serverPluginManager) {
        try {
            // The shared TesseractLibUsage is obtained even off Windows, but isWindows is tested
            // first, so tryTesseract runs only on Windows.
            OcrUsage usage = windowsFactory.createInstance();
            // Only on Windows does a successful test switch to windowsFactory.
            if (TesseractLibUsage.isWindows() && usage.tryTesseract()) {
                TesseractBase.LOGGER.debug(MSGUSAGE.getMsg("tesseract.workfine"));
                isWindowsActivate = true;
                activate = windowsFactory;

                // Unregistering before registering leaves only one Tesseract factory registered
                // for OcrFactory.
                DynamicExtensionManager.getInstance().unregister(OcrFactory.class, installedFactory);
                DynamicExtensionManager.getInstance().register(OcrFactory.class, windowsFactory);
            }
        } catch (Exception e) {
            // Exceptions from the probe are logged at debug level only on Windows; elsewhere they
            // pass silently and installedFactory stays active.
            if (TesseractLibUsage.isWindows()) {
                // ignore as it is just a test
                TesseractBase.LOGGER.debug("Windows Init Plugin failed: " + e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void reset() {
        // nothing
    }

    public void restart() {
        /* nothing */
    }
}
