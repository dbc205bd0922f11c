/*
 * Registers the language-detection plugin with the plugin manager: a shared detector service and a
 * factory that builds one pre-analyzer per profile. It also adds a help provider and, at init,
 * switches on the automatic option of the default language values. The factory hands each profile
 * to a fresh analyzer, so the per-document text buffer in each analyzer is never shared between
 * profiles.
 */
package com.inet.pdfc.analysis.language;

import com.inet.annotations.InternalApi;
import com.inet.logging.CoreLoggers;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.LanguageValues;
import com.inet.pdfc.generator.analysis.DocumentPreAnalyzeFactory;
import com.inet.pdfc.generator.analysis.FeatureKey;
import com.inet.pdfc.ocr.LanguageDetection;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * It is a plugin class used to detect your document language
 */
@PluginInfo(
        id = "analysis.language",
        dependencies = "pdfc",
        internal = "language-detector.jar;guava.jar;annotations.jar;jsonic.jar;slf4j-api.jar",
        optionalDependencies = "pdfcserver;help",
        description = "Analyses the languages in the provided documents.",
        description_de = "Analysiert die Sprachen in den bereitgestellten Dokumenten.",
        group = "pdfc.analysis",
        version = "6.2",
        icon = "com/inet/pdfc/analysis/language/structure/language_detection_48.png",
        packages = "com.inet.pdfc.analysis.language")
@InternalApi
public class AnalysisLanguagePlugin implements ServerPlugin {

    /**
     * Logger
     */
    public static final Logger LOGGER = LogManager.getLogger("ComparisonAnalysis");

    /**
     * Feature key of the language detection pre analysis
     */
    public static final FeatureKey FEATURE_LANGUAGE_DETECTION = new FeatureKey("language.detect");

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
        // The logger name must match the one LOGGER was created with, so the core logging registry
        // knows about this plugin's log output.
        CoreLoggers.addLoggers(new String[]{"ComparisonAnalysis"});
        // A single detector instance is registered and reused by every caller; it loads its
        // language profiles lazily on the first request.
        spm.register(LanguageDetection.class, new LanguageDetectorImpl());
        // Each call to the factory builds a new analyzer and applies the profile to it right away,
        // so its auto-detect flag and any fixed language are set before the first page reaches
        // analyze.
        spm.register(DocumentPreAnalyzeFactory.class, profile -> {
            LanguagePreAnalyzer analyze = new LanguagePreAnalyzer();
            analyze.setProfile(profile);
            return analyze;
        });
    }

    @Override
    public void registerHelp(HelpProviderContainer container) {
        // The anonymous subclass overrides nothing and is added with an empty string array.
        container.add(new HelpProviderImpl("comparison", 2201, null) {
        }, new String[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager spm) {
        // This runs in init rather than registerExtension and sets the auto flag on the shared
        // default language values.
        LanguageValues.DEFAULT_INSTANCE.setAutoEnabled(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
    }
}
