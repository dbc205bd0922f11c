/*
 * Makes Tesseract OCR available to other plugins by registering an OcrFactory with the
 * DynamicExtensionManager, decided in two steps. registerExtension probes the library and, off
 * Windows, also the tesseract command and LC_ALL. It then registers the working factory, a factory
 * whose usage rethrows the load error, or a generator for a critical notification. init then runs,
 * on Windows, a real OCR test on a drawn image and keeps or removes this factory against any
 * others. init relies on registerExtension having run first, since enabled stays true until that
 * method clears it. Each load failure is a TesseractLoadException carrying the error code that
 * registerHelp maps to a help page.
 */
package com.inet.pdfc.ocr.tesseract;

import com.inet.classloader.I18nMessages;
import com.inet.error.HasErrorCode;
import com.inet.graphics.buffered.GraphicsFilter;
import com.inet.id.GUID;
import com.inet.logging.CoreLoggers;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.ocr.Language;
import com.inet.pdfc.ocr.OcrFactory;
import com.inet.pdfc.ocr.OcrUsage;
import com.inet.pdfc.ocr.OcrWord;
import com.inet.pdfc.ocr.TesseractBase;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Enables the tesseract OCR in PDFC
 */
@PluginInfo(id = "ocr.tesseract", internal = "logback-classic.jar;logback-core.jar;jai-imageio-core.jar;commons-io.jar;jna.jar;lept4j.jar;ghost4j.jar;jboss-vfs.jar;jul-to-slf4j.jar;jcl-over-slf4j.jar;log4j-over-slf4j.jar;tess4j.jar;pdfbox.jar;commons-logging.jar;fontbox.jar;pdfbox-tools.jar;pdfbox-debugger.jar;jbig2-imageio.jar", dependencies = "pdfc", optionalDependencies = "pdfcserver;help", group = "pdfc.ocr", description = "Provides OCR functions of Tesseract 4 that can be used by other plugins.", description_de = "Stellt anderen Plugins Tesseract 4 für OCR-Funktionen zur Verfügung.", icon = "com/inet/pdfc/ocr/tesseract/structure/ocr_48.png", version = "6.2")
public class TesseractPlugin implements ServerPlugin
{
    /**
     * Bundle for configuration and log texts; it is package-visible because TesseractUsage also
     * reads its messages.
     */
    static I18nMessages                       configMessages                   =
            new I18nMessages( "com.inet.pdfc.ocr.tesseract.structure.i18n.ConfigStructure", TesseractPlugin.class );

    /**
     * Messages to set in language dependencies
     */
    static I18nMessages                       languageMessages                 =
            new I18nMessages( "com.inet.pdfc.ocr.tesseract.i18n.Language", TesseractPlugin.class );

    /**
     * Error Code that will be thrown if the native libs could not be loaded
     */
    public static final int                   TESS_MISSING_CODE                = 101147;

    /**
     * ID of the notification that is shown if tesseract is missing
     */
    private static final GUID                 MISSING_NOTIFICATION_ID          =
            GUID.valueOf( "tesseractmissing" );


    /**
     * The factory used for the implementations of the {@link OcrUsage} interface
     */
    private OcrFactory                        ocrFactory                       = TesseractUsage::new;

    /**
     * Flag to check if extension is enabled or not.
     */
    private boolean                           enabled                          = true;

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        helpProviderContainer.add( new HelpProviderImpl( "comparison", 2202, null )
        {
        } );
        // Any error reporting TESS_MISSING_CODE, which every TesseractLoadException does, is
        // linked to the help page tesseract4, the same page the missing notification points to.
        helpProviderContainer.addErrorCodeMapping( TESS_MISSING_CODE, "tesseract4" );
    }

    /**
     * Generator of the notification that is shown if tesseract is missing
     */
    private MissingTesseractNotificationGenerator notificationGenerator = new MissingTesseractNotificationGenerator();

    /**
     * Supplies the notification registered by registerExtension when the load check fails and a
     * plugin named webserver is loaded.
     */
    private static class MissingTesseractNotificationGenerator extends PermissionNotificationGenerator
    {

        @Override
        public GUID getId()
        {
            // Same GUID that createNotification puts on the notification, so generator and
            // notification share one identity.
            return MISSING_NOTIFICATION_ID;
        }

        @Override
        public String getGroupingKey()
        {
            return "system";
        }

        @Override
        public String getPeriodKey()
        {
            return "tesseractmissing";
        }

        @Override
        public Notification createNotification()
        {
            String title = languageMessages.getMsg( "notification.error.title" );
            String message = languageMessages.getMsg( "notification.error.message" );
            Notification notification = new Notification( title, message );
            // Marked critical and linked to the linuxmac section of the tesseract4 help page.
            notification.setCritical( true );
            notification.setTargetUrl( "help/tesseract4" + "#linuxmac" );
            notification.setId( MISSING_NOTIFICATION_ID );
            return notification;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // Registers the logger name before any checks run, so their messages are logged.
        CoreLoggers.addLoggers( "OCRExtension" );
        // A null result means the library is usable; otherwise it holds the reason it is not.
        TesseractLoadException tesseractException = checkNativeLibraries();
        DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
        if( tesseractException == null )
        {
            // Registers the very instance held in the field, so init can later find it among all
            // factories by identity.
            dem.register( OcrFactory.class, ocrFactory );
        }
        else
        {
            // Clearing the flag makes init skip its Windows test and factory pruning.
            enabled = false;
            PDFCCorePlugin.LOGGER_CORE.error( tesseractException );
            // The wrapped throwable, if any, is logged as its own entry after the summary
            // exception.
            if( tesseractException.getSourceCause() != null )
            {
                PDFCCorePlugin.LOGGER_CORE.error( tesseractException.getSourceCause() );
            }
            // True when no plugin with id webserver is loaded; callers then get a factory whose
            // usage throws the load error from getWords, while otherwise only the notification
            // generator is registered and no factory at all.
            boolean webserverAvailable = !ServerPluginManager.getInstance().isPluginLoaded( "webserver" );
            if( webserverAvailable )
            {
                dem.register( OcrFactory.class, () -> new InoperableOcrUsage( tesseractException ) );
            }
            else
            {
                NotificationManager.getInstance().registerGenerator( notificationGenerator );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        if( enabled )
        {
            DynamicExtensionManager instance = DynamicExtensionManager.getInstance();
            List<OcrFactory> factories = instance.get( OcrFactory.class );
            // Returns null off Windows, so there only the factory count decides what happens.
            TesseractLoadException winTessError = checkWindowsTesseract();
            boolean noWinTessError = winTessError == null;
            // With several factories and a passed test, every other factory is removed so this one
            // is used; a single factory is left alone.
            if( factories.size() > 1 && noWinTessError )
            {
                // The loop variable hides the field, so the own factory is reached through
                // this.ocrFactory and compared by identity.
                for( OcrFactory ocrFactory : factories )
                {
                    if( ocrFactory != this.ocrFactory )
                    {
                        instance.unregister( OcrFactory.class, ocrFactory );
                    }
                }
            }
            else if( winTessError != null )
            {
                PDFCCorePlugin.LOGGER_CORE.error( winTessError );

                // Only this plugin's factory is removed; any others registered by other plugins
                // stay.
                for( OcrFactory ocrFactory : factories )
                {
                    if( ocrFactory == this.ocrFactory )
                    {
                        instance.unregister( OcrFactory.class, ocrFactory );
                    }
                }
                // The list is fetched again because the earlier one predates the unregister calls.
                if( instance.get( OcrFactory.class ).isEmpty() )
                {
                    boolean webserverAvailable =
                            !ServerPluginManager.getInstance().isPluginLoaded( "webserver" );
                    if( webserverAvailable )
                    {
                        // Every createInstance call on this factory throws the Windows test error,
                        // so callers learn why OCR is unavailable.
                        instance.register( OcrFactory.class, new OcrFactory()
                        {
                            public OcrUsage createInstance()
                            {
                                throw winTessError;
                            }
                        } );
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // nothing todo
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // nothing todo
    }

    /**
     * Check if the native libraries are on a supported platform for internal OCR.
     *
     * @return null if the native libraries could be loaded, otherwise the reason why they could not be loaded
     */
    private TesseractLoadException checkNativeLibraries() throws IllegalStateException
    {
        String os = System.getProperty( "os.name" );
        if( os != null && os.toLowerCase().contains( "windows" ) )
        {
            try
            {
                // Calling LoadLibs makes that class initialise; any Throwable, Errors included,
                // becomes a TesseractLoadException instead of escaping registerExtension.
                TesseractBase.LOGGER
                        .info( "Loading tesseract lib from: " + net.sourceforge.tess4j.util.LoadLibs.getTesseractLibName() );
                return null;
            }
            catch( Throwable e )
            {
                return new TesseractLoadException(
                        "Could not load tesseract native libraries. OCR features will be disabled.\n" + e, e );
            }
        }
        else
        {
            try
            {
                // An IOException here, for example when no tesseract command exists, falls through
                // to the notfound message below.
                String answer = runCommand( "tesseract --version" );
                // The version output must contain the substring "tesseract 4"; any other output is
                // rejected and quoted in the message.
                if( !answer.contains( "tesseract 4" ) )
                {
                    return new TesseractLoadException(
                            configMessages.getMsg( "pdfc.ocr.tesseract.wrongversion", answer ) );
                }
                // An unset LC_ALL becomes "" and fails; "C" or "C.UTF-8" pass, while "en_US.UTF-8"
                // fails because only an uppercase C counts.
                answer = System.getenv( "LC_ALL" ) == null ? "" : System.getenv( "LC_ALL" );
                if( !answer.contains( "C" ) )
                {
                    return new TesseractLoadException(
                            configMessages.getMsg( "pdfc.ocr.tesseract.lcallwrong", answer ) );
                }
                try
                {
                    TesseractBase.LOGGER
                            .info( "Loading tesseract lib from: " + net.sourceforge.tess4j.util.LoadLibs.getTesseractLibName() );
                    return null;
                }
                catch( Throwable e )
                {
                    return new TesseractLoadException(
                            "Could not load tesseract native libraries. OCR features will be disabled.\n" + e, e );
                }
            }
            catch( IOException e )
            {
                return new TesseractLoadException( configMessages.getMsg( "pdfc.ocr.tesseract.notfound" ), e );
            }
        }
    }

    /**
     * Run a command in commandline
     *
     * @param command to run
     * @return the commandline result
     * @throws IOException if there is an error by reading the commandline result
     */
    private String runCommand( String command ) throws IOException
    {
        // The single-string exec splits the command on whitespace into program and arguments.
        Process p = Runtime.getRuntime().exec( command );
        return TesseractBase.readProcess( p );
    }

    /**
     * Perform the actual test on Windows
     */
    private TesseractLoadException checkWindowsTesseract() throws IllegalStateException
    {
        String os = System.getProperty( "os.name" );
        if( os != null && os.toLowerCase().contains( "windows" ) )
        {
            String msg = "The plugin ocr.tesseract.winavx will be tried";
            try
            {
                // Marker file guarding the test: it is written empty before OCR and overwritten
                // with a timestamp after success.
                PersistenceEntry testFile = Persistence.getInstance().resolve( ".tesseract" );
                // An empty marker means an earlier run wrote it but never got past the OCR call,
                // so the plugin is disabled without testing again.
                if( testFile.exists() && testFile.size() == 0 )
                {
                    return new TesseractLoadException( "The integrated Tesseract plugin will be disabled. " + msg );
                }
                // A 1000×1000 binary image with a bold 50-point sentence drawn at (200,200) gives
                // the OCR known text to find.
                BufferedImage image = new BufferedImage( 1000, 1000, BufferedImage.TYPE_BYTE_BINARY );
                Graphics2D graphics = (Graphics2D)image.getGraphics();
                graphics.setFont( new Font( "monospace", Font.BOLD, 50 ) );
                graphics.drawString( "That is a TEST!", 200, 200 );
                try
                {
                    // Written before the native OCR call, so a crash inside it leaves the empty
                    // marker for the next start.
                    testFile.setString( "" );
                    TesseractBase.LOGGER.debug( "Tesseract check file created" );
                }
                catch( RuntimeException e )
                {
                    TesseractBase.LOGGER.debug( "Tesseract check file could not be created: " + e );
                }
                // Runs a full OCR pass through the same class the factory creates, proving the
                // library works here and not only that it loads.
                List<OcrWord> words = new TesseractUsage().getWords( image );
                for( OcrWord word : words )
                {
                    TesseractBase.LOGGER.debug( "Testresult " + word );
                }
                if( words.isEmpty() )
                {
                    return new TesseractLoadException( "The integrated Tesseract OCR plugin will be disabled. "
                            + "Although executable, it yields no results on the current platform." );
                }
                try
                {
                    // The timestamp replaces the empty content, so the next start runs the test
                    // again instead of disabling.
                    testFile.setString( String.valueOf( System.currentTimeMillis() ) );
                }
                catch( RuntimeException e )
                {
                    TesseractBase.LOGGER.debug( "Tesseract check file could not be edited: " + e );
                }
                TesseractBase.LOGGER.debug(
                        "The integrated Tessract OCR plugin with the id 'ocr.tesseract' "
                                + "will be used" );
                return null;
            }
            catch( Error e )
            {
                // Only Errors, such as link failures, are caught here; RuntimeExceptions propagate
                // to init.
                return new TesseractLoadException(
                        "The integrated Tessract OCR plugin cannot be used due to a critical error: " + e, e );
            }
        }
        return null;
    }

    /**
     * A {@link RuntimeException} that contains information about why tesseract could not be loaded
     */
    private static class TesseractLoadException extends RuntimeException implements HasErrorCode
    {
        /**
         * The wrapped throwable is kept here and read through getSourceCause.
         */
        private Throwable cause;

        public TesseractLoadException( String msg )
        {
            super( msg );
        }


        public TesseractLoadException( String msg, Throwable cause )
        {
            // With msg "X" and a cause whose message is "Y" the text becomes "X: Y"; a null cause
            // or null cause message leaves just "X".
            super( msg + ((cause == null || cause.getMessage() == null) ? "" : ": " + cause.getMessage()) );
            this.cause = cause;
        }


        public Throwable getSourceCause()
        {
            return cause;
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public int getErrorCode()
        {
            // Every instance reports the same code, so each load failure maps to the tesseract4
            // help page.
            return TESS_MISSING_CODE;
        }
    }


    /**
     * {@link OcrUsage} implementation which will throw its error instead of doing some kind of work
     */
    private static class InoperableOcrUsage implements OcrUsage
    {
        /**
         * The load failure from registerExtension, rethrown on each OCR request.
         */
        private TesseractLoadException error;

        public InoperableOcrUsage( TesseractLoadException tesseractException )
        {
            this.error = tesseractException;
        }

        /**
         * Ignored, since no OCR ever runs.
         */
        @Override
        public void setLanguage( Language language )
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getOcrName()
        {
            return "OCR inoperable";
        }

        @Override
        public List<OcrWord> getWords( Page page, GraphicsFilter graphicsFilter, boolean autoCleanup )
                throws IOException
        {
            // Throws the stored load error instead of returning words, so the caller sees why OCR
            // is unavailable.
            throw error;
        }

        @Override
        public List<String> getInstalledLanguageFiles()
        {
            // A new empty list on each call, since no language files can be used.
            return new ArrayList<String>();
        }
    }
}
