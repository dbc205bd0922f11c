/*
 * Registers Tesseract-based OCR as a plugin on Windows and verifies it at startup.
 * registerExtension runs first: outside Windows, or when the library check fails, it clears
 * tesseractEnabled, and otherwise it registers the single ocrFactory. init then runs the
 * TesseractLibUsage self-test through that factory and removes the same factory instance from the
 * extension manager if the test throws. It always reports the outcome to the base class, with a
 * null error when the test passed or was skipped.
 */
package com.inet.pdfc.ocr.tesseract;

import com.inet.classloader.I18nMessages;
import com.inet.logging.CoreLoggers;
import com.inet.pdfc.ocr.AbstractTesseractPlugin;
import com.inet.pdfc.ocr.MissingTesseractException;
import com.inet.pdfc.ocr.OcrFactory;
import com.inet.pdfc.ocr.OcrUsage;
import com.inet.pdfc.ocr.TesseractBase;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

import java.util.List;

import net.sourceforge.tess4j.util.LoadLibs;

/**
 * Activator of TesseractWindow plugin.
 *
 */
@PluginInfo( id = TesseractWindowsPlugin.PLUGINID, dependencies = "pdfc", optionalDependencies = "pdfcserver;help", //
             description = "Provides OCR functions of Tesseract 4 for Windows System that can be used by other plugins.", //
             description_de = "Stellt f\u00fcr Windows System ein Plugin Tesseract f\u00fcr OCR-Funktionen zur Verf\u00fcgung.", //
             group = "pdfc.ocr", version = "20.10", icon = "com/inet/pdfc/ocr/tesseract/structure/ocr_48.png", internal = "logback-classic.jar;logback-core.jar;jai-imageio-core.jar;commons-io.jar;jna.jar;lept4j.jar;ghost4j.jar;jboss-vfs.jar;jul-to-slf4j.jar;jcl-over-slf4j.jar;log4j-over-slf4j.jar;tess4j.jar;pdfbox.jar;commons-logging.jar;fontbox.jar;pdfbox-tools.jar;pdfbox-debugger.jar;jbig2-imageio.jar" )
public class TesseractWindowsPlugin extends AbstractTesseractPlugin
{

    /**
     * Package-private, so TesseractLibUsage in the same package builds its log and exception
     * messages from this bundle.
     */
    static I18nMessages messages = new I18nMessages( "com.inet.pdfc.ocr.tesseract.structure.i18n.ConfigStructure", TesseractWindowsPlugin.class );

    public static final String PLUGINID = "ocr.tesseract.windows";

    /**
     * One instance is kept, so registration, the self-test and unregistration in init all refer to
     * the same object; init finds it by identity.
     */
    private OcrFactory ocrFactory = new OcrFactory()
    {
        @Override
        public OcrUsage createInstance()
        {
            // Each call builds a new TesseractLibUsage.
            return new TesseractLibUsage();
        }

        @Override
        public String getPluginID()
        {
            return PLUGINID;
        }

        @Override
        public String getHelpUrl()
        {
            return "help/Tesseractwindows";
        }
    };

    /**
     * Set to false when library loading fails in registerExtension or the system is not Windows.
     * init then skips the self-test.
     */
    private boolean tesseractEnabled = true;

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        container.add( new HelpProviderImpl( "comparison", 2203, null )
        {

        }, new String[0] );
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        if( TesseractBase.isWindows() )
        {
            CoreLoggers.addLoggers( new String[]{ "OCRExtension" } );
            if( loadTesseractLibrary() )
            {
                // Registration happens here, before init's self-test, so the factory is in the
                // extension manager until init removes it on failure.
                tesseractRegisterFinished( ocrFactory, 9999 );
            }
            else
            {
                tesseractEnabled = false;

            }
        }
        else
        {
            // outside Windows no library is loaded and no factory registered: init skips the self-test
            tesseractEnabled = false;
        }
    }

    @Override
    public void init( ServerPluginManager spm )
    {
        MissingTesseractException error = null;
        // When disabled, no test runs and error stays null, so tesseractInitFinished is still
        // called but reports no error.
        if( tesseractEnabled )
        {
            DynamicExtensionManager dynamicManager = DynamicExtensionManager.getInstance();
            // The list is read before the test so the loop below can locate this plugin's factory
            // if the test fails.
            List<OcrFactory> extensions = dynamicManager.get( OcrFactory.class );

            try
            {
                ocrFactory.createInstance().tryTesseract();
            }
            catch( MissingTesseractException ex )
            {
                error = ex;
                //unregister the factory of this plugin
                for( OcrFactory factory : extensions )
                {
                    // The identity comparison removes only this plugin's factory and leaves
                    // factories from other plugins registered.
                    if( factory == ocrFactory )
                    {
                        dynamicManager.unregister( OcrFactory.class, factory );
                    }
                }
            }
        }
        // Called on every path, with ocrFactory even when it was never registered or has just been
        // removed.
        tesseractInitFinished( ocrFactory, error );
    }

    @Override
    public void reset()
    {
        //nothing to do;
    }

    @Override
    public void restart()
    {
        //nothing to do;
    }

    /**
     * Loads the Tesseract library on Windows. If the library can not be loaded,
     * false is returned and the extension will be disabled.
     *
     * @return Whether the Tesseract library has been loaded successfully.
     */
    private boolean loadTesseractLibrary() throws IllegalStateException
    {
        if( TesseractBase.isWindows() )
        {
            //check for windows
            try
            {
                // Succeeds once LoadLibs.getTesseractLibName() returns and the name is logged. Any
                // Throwable, Errors included, becomes false instead of propagating, which makes
                // registerExtension disable the plugin.
                TesseractBase.LOGGER.info( messages.getMsg( "pdfc.ocr.tesseract.load.lib", new Object[]{ LoadLibs.getTesseractLibName() } ) );
                return true;
            }
            catch( Throwable e )
            {
                return false;
            }
        }
        // Non-Windows systems always get false here.
        return false;
    }
}
