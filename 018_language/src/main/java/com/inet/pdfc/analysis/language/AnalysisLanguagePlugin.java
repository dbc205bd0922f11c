/*
 * Registers language detection support with the plugin manager. When its extension is registered,
 * it adds the "ComparisonAnalysis" logger and publishes a LanguageDetectionImpl as the
 * LanguageDetection service. It also publishes a DocumentPreAnalyzeFactory that builds a
 * LanguageDetectionAnalyzer for a given profile. During init it turns on the auto setting of the
 * default language values, and reset and restart do nothing.
 */
package com.inet.pdfc.analysis.language;

import com.inet.annotations.InternalApi;
import com.inet.logging.CoreLoggers;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.LanguageValues;
import com.inet.pdfc.generator.analysis.DocumentPreAnalyzeFactory;
import com.inet.pdfc.ocr.LanguageDetection;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * 
 * <code>AnalysisLanguagePlugin</code> is the plugin class for the Language
 * Detection. It registers the language detection and the document pre-analyzer.
 *
 */
@PluginInfo(id = "analysis.language",
            dependencies = "pdfc",
            internal = "language-detector.jar;guava.jar;jsonic.jar",
            optionalDependencies = "pdfcserver;help",
            description = "Analyses the languages in the provided documents.",
            description_de = "Analysiert die Sprachen in den bereitgestellten Dokumenten.",
            group = "pdfc.analysis",
            version = "20.10",
            icon = "com/inet/pdfc/analysis/language/structure/language_detection_48.png",
            packages = "com.inet.pdfc.analysis.language")
@InternalApi
public class AnalysisLanguagePlugin implements ServerPlugin {

    /**
     * Shared logger that LanguageDetectionAnalyzer writes its debug output to; its name matches
     * the logger category added in registerExtension.
     */
    public static final Logger LOGGER = LogManager.getLogger("ComparisonAnalysis");

    @Override
    public void registerHelp(HelpProviderContainer help) {
        help.add(new HelpProviderImpl("comparison", 2201, null) {}, new String[0]);
    }

    @Override
    public void registerExtension(ServerPluginManager serverPluginManagerArg) {
        // The category is added before the services are registered, so analyzers created by the
        // factory can already log to it.
        CoreLoggers.addLoggers("ComparisonAnalysis");
        
        serverPluginManagerArg.register(LanguageDetection.class, new LanguageDetectionImpl());
        
        // Each call to the factory creates a new analyzer configured from the given profile, so no
        // text buffer or finished flag is shared between analyzers.
        serverPluginManagerArg.register(DocumentPreAnalyzeFactory.class, (DocumentPreAnalyzeFactory)profile -> {
            LanguageDetectionAnalyzer analyze = new LanguageDetectionAnalyzer();
            analyze.setProfile(profile);
            return analyze;
        });
    }

    @Override
    public void init(ServerPluginManager serverPluginManagerArg) {
        // Enables the auto setting on the shared default language values once the plugin
        // initialises.
        LanguageValues.DEFAULT_INSTANCE.setAutoEnabled( true );
    }
    
    @Override
    public void reset() {

    }

    @Override
    public void restart() {

    }
}
