package com.inet.pdfc.ocr;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.graphics.buffered.GraphicsFilter;
import com.inet.id.GUID;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.structure.TesseractStructureProvider;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collects the OCR factories that plugins register. Once every registered factory has reported its
 * initialization result, only one factory is kept active.
 */
@InternalApi
public abstract class AbstractTesseractPlugin implements ServerPlugin
{

    private static I18nMessages messages = new I18nMessages( "com.inet.pdfc.i18n.LanguageResources", AbstractTesseractPlugin.class );

    /**
     * Id of the Tesseract notification.
     */
    private static final GUID TESSERACT_NOTIFICATION = GUID.valueOf( "tesseractnotification" );

    /**
     * Counts factories that were registered but have not yet reported through
     * tesseractInitFinished. Selection runs each time this count drops back to zero.
     */
    private int registeredCount = 0;

    /**
     * Keyed by priority, so a second factory with the same priority replaces the first here. Both
     * stay registered with DynamicExtensionManager.
     */
    private HashMap<Integer, OcrFactory> factoriesByPriority = new HashMap<>();

    private HashMap<OcrFactory, MissingTesseractException> initErrors = new HashMap<>();

    /**
     * This list is static and shared by all plugin instances. Profiles in it are registered only
     * after factory selection has run.
     */
    private static List<ProfilePersistence> profilePersistences = new ArrayList<>();

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        container.addErrorCodeMapping( 101147, "tesseractinstalled" );
    }

    /**
     * Call this if a plugin has registered the OCR service.
     * 
     * @param factory that is used to get a OCR implementation
     * @param priority is a integer value that determine which OCR plugin is used. The value with the highest priority will be
     *            used. If only one value is registered it will be used.
     * 
     */
    public void tesseractRegisterFinished( @Nonnull OcrFactory factory, int priority )
    {
        // The config structure provider is registered only on the first registration.
        if( registeredCount == 0 )
        {
            ServerPluginManager.getInstance().register( ConfigStructureProvider.class, new TesseractStructureProvider() );
        }
        registeredCount++;
        factoriesByPriority.put( Integer.valueOf( priority ), factory );
        DynamicExtensionManager.getInstance().register( OcrFactory.class, factory );
    }

    /**
     * Call this if a plugin has try to init the tesseract server.
     * 
     * @param factory the factory that was initialized
     * @param e the initialization error or null if it succeeded
     */
    public void tesseractInitFinished( @Nonnull OcrFactory factory, @Nullable MissingTesseractException e )
    {
        // Each registered factory is expected to report here once. An error of null means its
        // initialization succeeded.
        registeredCount--;
        initErrors.put( factory, e );
        if( registeredCount == 0 )
        {
            DynamicExtensionManager instance = DynamicExtensionManager.getInstance();
            List<OcrFactory> ocrFactories = instance.get( OcrFactory.class );
            if( ocrFactories.size() > 1 )
            {
                // The search starts at the lowest possible priority, so any registered factory can
                // become the default. All others are unregistered below.
                int priority = Integer.MIN_VALUE;
                OcrFactory defaultFactory = null;
                for( Integer prio : factoriesByPriority.keySet() )
                {
                    if( priority < prio )
                    {
                        priority = prio;
                        defaultFactory = factoriesByPriority.get( prio );
                    }
                }
                // Every factory except the highest-priority one is unregistered, even if it
                // initialized without error.
                for( OcrFactory ocrFactory : ocrFactories )
                {
                    if( ocrFactory != defaultFactory )
                    {
                        instance.unregister( OcrFactory.class, ocrFactory );
                    }
                }
            }

            // The list is read again because unregistering changes it.
            ocrFactories = instance.get( OcrFactory.class );
            if( ocrFactories.size() == 1 )
            {
                MissingTesseractException exception = initErrors.get( ocrFactories.get( 0 ) );
                if( exception == null )
                {
                    // all ok
                    messages.getMsg( "pdfc.ocr.tesseract.work" );
                }
                else
                {
                    exception.getMessage();
                }

                // With exactly one factory left, the stored profiles are registered whether or not
                // that factory's initialization failed.
                for( ProfilePersistence profile : profilePersistences )
                {
                    DynamicExtensionManager.getInstance().register( ProfilePersistence.class, profile );
                }
            }
            else
            {
                // When no single factory remains, the error reported is the one stored for the
                // lowest-priority factory.
                int priority = Integer.MAX_VALUE;
                OcrFactory errorFactory = null;
                for( Integer prio : factoriesByPriority.keySet() )
                {
                    if( priority > prio )
                    {
                        priority = prio;
                        errorFactory = factoriesByPriority.get( prio );
                    }
                }
                MissingTesseractException exception = initErrors.get( errorFactory );
                MissingTesseractException finalException = exception;
                // no factory could be found - inform the plugin and give the error to the admin
                if( !ServerPluginManager.getInstance().isPluginLoaded( "webserver" ) )
                {
                    // activate the profiles if the webserver is not loaded
                    for( ProfilePersistence profile : profilePersistences )
                    {
                        // Profiles and the placeholder factory are registered only when the
                        // webserver plugin is not loaded.
                        DynamicExtensionManager.getInstance().register( ProfilePersistence.class, profile );
                    }
                    // Placeholder factory whose usage rethrows the stored initialization error on
                    // every OCR call.
                    instance.register( OcrFactory.class, new OcrFactory()
                    {

                        @Override
                        public OcrUsage createInstance()
                        {
                            // return a fake ocrUsage that will report the error and will be executed for OCR
                            return new UnavailableOcrUsage( finalException );
                        }

                        @Override
                        public String getPluginID()
                        {
                            return "";
                        }

                        @Override
                        public String getHelpUrl()
                        {
                            return null;
                        }
                    } );
                }
            }
        }
    }

    /**
     * Registers a profile that is activated when the OCR initialization has finished.
     * 
     * @param profile the profile to activate
     */
    protected void activateTesseractProfil( ProfilePersistence profile )
    {
        // Profiles added after selection has run are not registered until selection runs again.
        profilePersistences.add( profile );
    }

    /**
     * Stands in for a missing OCR engine. tryTesseract reports false and no language files are
     * listed.
     */
    private static class UnavailableOcrUsage implements OcrUsage
    {

        private MissingTesseractException exception;

        public UnavailableOcrUsage( MissingTesseractException exception )
        {
            super();
            this.exception = exception;
        }

        @Override
        public void setLanguage( Language language )
        {
            // no need to set the language here
        }

        @Override
        public List<OcrWord> getWords( Page page, GraphicsFilter filter, boolean first ) throws IOException
        {
            // Every call throws the same stored exception instance.
            throw exception;
        }

        @Override
        public String getOcrName()
        {
            return messages.getMsg( "tesseract.errorversion.plugin" );
        }

        @Override
        public String getVersion()
        {
            return messages.getMsg( "tesseract.errorversion.version" );
        }

        @Override
        public List<String> getInstalledLanguageFiles()
        {
            return new ArrayList<>();
        }

        @Override
        public boolean tryTesseract() throws IllegalStateException
        {
            return false;
        }
    }

}
