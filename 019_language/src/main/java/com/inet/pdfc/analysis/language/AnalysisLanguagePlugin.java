/*
 * Plugs document language detection into the comparison server by registering a language detection
 * service, a per-profile pre-analysis factory and a help entry. Its init hook turns on the
 * automatic flag of the default language settings, and it keeps no state of its own, so reset and
 * restart do nothing.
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
 * The plugin for PDF document language detection.
 */
@PluginInfo(id = "analysis.language", dependencies = "pdfc", //
		internal = "language-detector.jar;guava.jar;jsonic.jar", //
		optionalDependencies = "pdfcserver;help", //
		group = "pdfc.filter" + ";" + "comparisons" + ";" + "pdfc.ocr", //
		version = "26.10.199", //
		icon = "com/inet/pdfc/analysis/language/structure/language_detection_48.png", //
		packages = "com.inet.pdfc.analysis.language")
@InternalApi
public class AnalysisLanguagePlugin implements ServerPlugin
{
    /**
     * Shares its name with the logger added to CoreLoggers in registerExtension, so both refer to
     * the same "ComparisonAnalysis" logger.
     */
    public static final Logger LOGGER = LogManager.getLogger( "ComparisonAnalysis" );

    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        helpProviderContainer.add( new HelpProviderImpl( "comparison", 2201, new Permission[] { null } )
        {

        } );
    }

    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        CoreLoggers.addLoggers( "ComparisonAnalysis" );
        manager.register( LanguageDetection.class, new LanguageDetectionImpl() );
        // The factory builds a fresh AnalyzeDocumentLanguage on each call and binds the given
        // profile to it, so no analysis instance is shared between profiles.
        manager.register( DocumentPreAnalyzeFactory.class, profile -> {
            AnalyzeDocumentLanguage analysis = new AnalyzeDocumentLanguage();
            analysis.setProfile( profile );
            return analysis;
        } );
    }

    @Override
    public void init( ServerPluginManager manager )
    {
        // Changes the shared default LanguageValues instance, so every caller reading
        // DEFAULT_INSTANCE sees automatic language handling enabled.
        LanguageValues.DEFAULT_INSTANCE.setAutoEnabled( true );
    }

    @Override
    public void reset()
    {
        // no data to reset
    }

    @Override
    public void restart()
    {
        // not needed on restart
    }
}
