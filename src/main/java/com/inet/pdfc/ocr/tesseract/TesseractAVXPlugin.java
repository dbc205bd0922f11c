/*
 * Registers TesseractAVXOcr as an OcrFactory only on Windows and deactivates the plugin on any
 * other system. registerExtension adds the factory, and init removes it again when more than one
 * OcrFactory is registered by then, so this engine is used only as the sole OCR provider. Both
 * steps use the same os.name check, so on other systems init does nothing.
 */
package com.inet.pdfc.ocr.tesseract;

import com.inet.logging.CoreLoggers;
import com.inet.pdfc.ocr.OcrFactory;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * This plugin registers the usage of the TesseractAVX executable.
 *
 */
@PluginInfo( id = TesseractAVXPlugin.PLUGINID,
        dependencies = "pdfc",
        optionalDependencies = "pdfcserver;help",
        description = "Provides OCR functions of Tesseract 4 that can be used by other plugins.",
        description_de = "Stellt anderen Plugins Tesseract 4 für OCR-Funktionen zur Verfügung.",
        group = "pdfc.ocr",
        version = "6.2",
        icon = "com/inet/pdfc/ocr/tesseract/structure/ocr_48.png"
        )
public class TesseractAVXPlugin implements ServerPlugin
{
    /**
     * Kept in a field so the same reference registered in registerExtension can be passed to
     * unregister in init.
     */
    private OcrFactory ocrFactory = TesseractAVXOcr::new;

    /**
     * The PluginId from this plugin
     */
    public final static String PLUGINID = "ocr.tesseract.winavx";

    @Override
    public void registerHelp( HelpProviderContainer container )
    {

    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        if( isWindows() )
        {
            // The OCR logger is only added when the factory is actually registered.
            CoreLoggers.addLoggers( "OCRExtension" );

            DynamicExtensionManager.getInstance().register( OcrFactory.class, ocrFactory );
        }
        else
        {
            PluginManager.activatePlugin( PLUGINID, false );
        }
    }

    @Override
    public void init( ServerPluginManager spm )
    {
        if( isWindows() )
        {
            // unregister this OCR factory if other OCR factories are registered
            DynamicExtensionManager instance = DynamicExtensionManager.getInstance();
            // The count includes this factory itself, so more than one means another provider
            // exists.
            if( instance.get( OcrFactory.class ).size() > 1 )
            {
                instance.unregister( OcrFactory.class, ocrFactory );
            }
        }
    }

    @Override
    public void reset()
    {

    }

    @Override
    public void restart()
    {

    }

    /**
     * Check if the used operation system is windows.
     *
     * @return true if windows is used
     */
    private boolean isWindows()
    {
        String property = System.getProperty( "os.name" );
        // A missing os.name property counts as not Windows; the comparison ignores case.
        return property != null && property.toLowerCase().contains( "windows" );
    }
}
