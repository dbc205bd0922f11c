/*
 * Registers language detection with the server plugin manager. A LanguageDetectionImpl becomes the
 * LanguageDetection service, and a factory that builds one AnalyzeDocumentLanguage per profile
 * becomes the DocumentPreAnalyzeFactory. The plugin also adds a help provider and, on init, turns
 * on the auto setting of the default LanguageValues.
 */
package com.inet.pdfc.analysis.language;

import com.inet.annotations.InternalApi;
import com.inet.logging.CoreLoggers;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.LanguageValues;
import com.inet.pdfc.generator.analysis.DocumentPreAnalyzeFactory;
import com.inet.pdfc.ocr.LanguageDetection;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * Plugin which provides the language detection for documents.
 */
@InternalApi
@PluginInfo(id = "analysis.language", dependencies = "pdfc", internal = "language-detector.jar;guava.jar;jsonic.jar", optionalDependencies = "pdfcserver;help", group = "pdfc.filter;comparisons;pdfc.ocr", version = "26.10.216", icon = "com/inet/pdfc/analysis/language/structure/language_detection_48.png", packages = {
        "com.inet.pdfc.analysis.language" //
})
public class AnalysisLanguagePlugin implements ServerPlugin {

    /**
     * The logger to print messages.
     */
    public static final Logger LOGGER = LogManager.getLogger("ComparisonAnalysis");

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // Adds an anonymous HelpProviderImpl under "comparison" with a null permission and an
        // empty string array.
        container.add( new HelpProviderImpl( "comparison", 2201, (Permission)null ) { },
                       new String[0] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Registers the same logger name that LOGGER uses, so the analyzer's debug output goes to
        // a known core logger.
        CoreLoggers.addLoggers( "ComparisonAnalysis" );
        spm.register( LanguageDetection.class, new LanguageDetectionImpl() );
        // Each call builds a new analyzer, so its text buffer and finished flag belong to that one
        // instance. setProfile runs before the analyzer is returned because analyze depends on the
        // profile and on the autoDetect flag that setProfile sets.
        spm.register( DocumentPreAnalyzeFactory.class, ( profile ) ->
        {
            AnalyzeDocumentLanguage language = new AnalyzeDocumentLanguage();
            language.setProfile( profile );
            return language;
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        LanguageValues.DEFAULT_INSTANCE.setAutoEnabled( true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }

}
