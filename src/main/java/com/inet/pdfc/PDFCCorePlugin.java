/*
 * Acts as the core server plugin of the comparison application. It registers comparators, filters,
 * persistence, command-line parameters, reporting services and PDF parser services with the plugin
 * manager, then finishes its setup in a background task. Static helpers pick the log file and the
 * log levels, and write any change into a temporary configuration instead of the current one. The
 * nested application description picks the active license and checks whether a license fits the
 * running mode (server, GUI, command line or API), using the thread-local activation key, the
 * force flag and the command-line flag set by the static setters. In command-line mode, preInit
 * waits for plugin initialization to end, then runs the command-line entry point and exits the
 * process.
 */
package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.cache.font.SerializableGeneralFont;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.config.ModulePriority;
import com.inet.config.TempConfiguration;
import com.inet.config.recovery.RecoveryLauncher;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.CoreLoggers;
import com.inet.logging.LogLevel;
import com.inet.logging.LogLevelsDefaults;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.commandline.ConfigParameter;
import com.inet.pdfc.commandline.ImageScaleParameter;
import com.inet.pdfc.commandline.LogParameters;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.LanguageValues;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PDFCPropertyUpdater;
import com.inet.pdfc.generator.analysis.FeatureKey;
import com.inet.pdfc.generator.continuous.ContinuousComparatorFactory;
import com.inet.pdfc.generator.filter.FilterFactory;
import com.inet.pdfc.generator.filter.IFilterFactory;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.generator.filter.TypeFilter;
import com.inet.pdfc.generator.filter.bidi.BidiSortFilter;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.HighlightTypeResolver;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.generator.resultfilter.IResultFilterFactory;
import com.inet.pdfc.generator.resultfilter.LocationMixUpFilter;
import com.inet.pdfc.generator.resultfilter.ResultFilterFactoryBase;
import com.inet.pdfc.generator.strict.StrictComparerFactory;
import com.inet.pdfc.i18n.I18nMessageToBundleProvider;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.images.PDFCLogoProvider;
import com.inet.pdfc.ocr.OcrFactory;
import com.inet.pdfc.pagegraphics.PageGraphicsConverter;
import com.inet.pdfc.pagegraphics.PageGraphicsConverterImpl;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.CommandLineParameter;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.configurations.PreInstalledProfile;
import com.inet.pdfc.plugin.interfaces.ComparatorFactory;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.interfaces.DocumentFontListener;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.interfaces.PaintComparatorFactory;
import com.inet.pdfc.plugin.interfaces.PaintConverterFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManagerImpl;
import com.inet.pdfc.plugin.pdfparser.PDFDocumentFactory;
import com.inet.pdfc.plugin.pdfparser.PaintComparatorFactoryImpl;
import com.inet.pdfc.plugin.pdfparser.PaintConverterFactoryImpl;
import com.inet.pdfc.plugin.pdfparser.PdfParserInitializer;
import com.inet.pdfc.plugin.pool.PoolCompareRunnerFactory;
import com.inet.pdfc.presenter.Preview;
import com.inet.pdfc.presenter.PrintToPDFFactory;
import com.inet.pdfc.presenter.ReportPDFPresenterFactory;
import com.inet.pdfc.presenter.impl.PrintToPDFFactoryImpl;
import com.inet.pdfc.presenter.impl.ReportPDFPresenterFactoryImpl;
import com.inet.pdfc.presenter.impl.ReportPluginPermissionChecker;
import com.inet.pdfc.presenter.impl.ReportPreviewImpl;
import com.inet.pdfc.reporting.FontGenerationCtrl;
import com.inet.pdfc.results.filter.PerModificationResultFilter;
import com.inet.pdfc.results.filter.ResultFilterFactory;
import com.inet.pdfc.structure.PdfcStructureProvider;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.LicenseSupport;
import com.inet.pdfc.util.LogLevelTranslate;
import com.inet.permissions.Permission;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.font.FontFactory;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.CoreServerPlugin;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.RemoteGuiInformation;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.image.ProductLogoProvider;
import com.inet.shared.utils.Version;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.ThreadPool;
import com.inet.usersandgroups.api.UserField;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * PDFC plugin
 *
 */
@PluginInfo(id = "pdfc", //
        dependencies = "", //
        optionalDependencies = "reporting;parser.pdf", //
        packages = "com.inet.pdfc", //
        group = "system;comparisons", //
        version = "24.10.284", //
        internal = "jbig2.jar;icu4j.jar", //
        flags = "core", //
        icon = "com/inet/pdfc/structure/pdfcerver_48.png")
@InternalApi
public class PDFCCorePlugin implements CoreServerPlugin, ServerPlugin
{

    /**
     * The plugin id
     */
    public static final String PLUGIN_ID = "pdfc";

    /**
     * The plugin id of the gui plugin
     */
    public static final String PLUGIN_ID_GUI = "pdfc.gui";

    /**
     * The plugin id of the standalone plugin
     */
    public static final String PLUGIN_ID_STANDALONE = "pdfc.standalone";

    /**
     * The logger of the core, the same as {@link PDFCCore#LOGGER_CORE}
     */
    public static final Logger LOGGER_CORE = PDFCCore.LOGGER_CORE;

    /**
     * The logger of the comparison, the same as {@link PDFCCore#LOGGER_COMPARE}
     */
    public static final Logger LOGGER_COMPARE = PDFCCore.LOGGER_COMPARE;

    /**
     * The resource bundle
     */
    public final static I18nMessages MSG;

    /**
     * Runs once when the class is first loaded: the default configuration name is set before the
     * message bundle is created, and the bundle name is passed together with PDFCVersion.class.
     */
    static
    {
        ConfigurationManager.NAME_DEFAULT = "i-net PDFC";
        MSG = new I18nMessages("com.inet.pdfc.i18n.LanguageResources", PDFCVersion.class);
    }

    /**
     * The app name, usefull if you need a const version
     */
    public final static String APP_NAME = "i-net PDFC";

    /**
     * Holds the activation key per thread; only appendTrialLicenseParameters reads it, so a key
     * takes effect only when it is set on the same thread that builds the trial URL.
     */
    private static ThreadLocal<String> activationKey = new ThreadLocal<>();

    /**
     * Per-thread flag that appendTrialLicenseParameters uses once: after adding the force
     * parameter it sets the flag back to false.
     */
    private static ThreadLocal<Boolean> forceActivation = new ThreadLocal<>();

    /**
     * Set by setCommandLineMode and not cleared anywhere in this class; validate uses it to
     * require the command-line license attribute and to rule out the API mode.
     */
    private static boolean commandLineMode = false;

    /**
     * Filled lazily by configureLogging, toTemporaryConfiguration and the init task; it supplies
     * the folder for the default log file.
     */
    private static Persistence persistence;

    /**
     * A single logo provider instance, registered as ProductLogoProvider in registerExtension.
     */
    private static PDFCLogoProvider logoProvider = new PDFCLogoProvider();

    /**
     * If the pdfc language detection feature is available.
     */
    public static final FeatureKey FEATURE_LANGUAGE_DETECTION = new FeatureKey("language.detect");

    /**
     * Overwrites the current configuration with the given profile
     *
     * @param configuration the configuration of the command line.
     * @param defaultToConsolse if set, it is better to log on console than into the pdfc directory
     */
    public static void configureLogging( DefaultProfile configuration, boolean defaultToConsolse )
    {
        // The log file is chosen in this order: the profile's LOG_FILE property, then the LOG_FILE
        // key of the current configuration. If neither is set, the result is the console when
        // defaultToConsolse is true, a log.txt inside the persistence folder when persistence is
        // file based, and null otherwise.
        String logFile;
        Configuration configurationManager = ConfigurationManager.getInstance().getCurrent();
        String logFileFromConfig = configurationManager.get( ConfigKey.LOG_FILE.getKey() );
        // A LOG_FILE key in the profile wins even when the configuration already names a file.
        if( configuration.getProperties().containsKey( PDFCProperty.LOG_FILE.name() ) )
        {
            logFile = configuration.getString( PDFCProperty.LOG_FILE );
        }
        else if( StringFunctions.isEmpty( logFileFromConfig ) )
        {
            if( defaultToConsolse )
            {
                logFile = null;
            }
            else
            {
                if( persistence == null )
                {
                    persistence = Persistence.getInstance();
                }
                // Persistence that is not file based gives null, which leaves logging without a
                // file.
                logFile = Persistence.isFilePersistence() ? persistence.resolve( "log.txt" ).getPath() : null;
            }
        }
        else
        {
            // use the logfile of the current configuration
            logFile = logFileFromConfig;
        }
        if( !StringFunctions.isEmpty( logFile ) )
        {
            LogManager.getConfigLogger().info( Msg.getMsg( "Config.logToFile", logFile ) );
        }
        // Writes the log file key only when the choice differs from the configured file. With no
        // configured file, any non-empty choice counts as new; otherwise any value not equal to
        // it, including null, counts as new. Example: configured empty and chosen log.txt path
        // gives a write; configured x.log and chosen x.log gives none.
        if( StringFunctions.isEmpty( logFileFromConfig ) ? !StringFunctions.isEmpty( logFile ) : !logFileFromConfig.equals( logFile ) )
        {
            // got a new log file -> write to the log file
            configurationManager = toTemporaryConfiguration( configurationManager );
            // The change goes into a temporary configuration, so the stored current configuration
            // is not overwritten.
            configurationManager.put( ConfigKey.LOG_FILE.getKey(), logFile );
        }
        // The level is applied only when the profile has a LOG_LEVEL key with a non-null value. It
        // is stored in a temporary configuration, reusing the one from the log file step when that
        // step already switched.
        if( configuration.getProperties().containsKey( PDFCProperty.LOG_LEVEL.name() ) )
        {
            String logLevelValue = configuration.getString( PDFCProperty.LOG_LEVEL );
            if( logLevelValue != null )
            {
                Configuration configManager = configurationManager;
                LogLevel logLevel = LogLevelTranslate.getLogLevel( logLevelValue );
                setLogLevel( logLevel, toTemporaryConfiguration( configManager ) );
            }
        }
    }

    /**
     * Creates and initialises the log destination.
     *
     * @param logfilename The name of the log file
     */
    public static void configureLogging( File logfilename )
    {
        // A null file sends the log to standard output.
        if( logfilename != null )
        {
            if( !logfilename.exists() )
            {
                // A file that cannot be created is only reported; opening the stream below is
                // still tried and reports its own error if it fails.
                try
                {
                    logfilename.createNewFile();
                }
                catch( IOException e )
                {
                    PDFCCore.LOGGER_CORE.error( Msg.getMsg( "Config.error.createLogFile", logfilename.getAbsolutePath() ) );
                }
            }
            PDFCCore.LOGGER_CORE.debug( Msg.getMsg( "Config.logToFile", logfilename.getAbsolutePath() ) );
            try
            {
                // Opens the file in append mode so earlier log content is kept.
                LogManager.setLogStream( new PrintStream( new FileOutputStream( logfilename, true ) ) );
            }
            catch( FileNotFoundException e )
            {
                PDFCCore.LOGGER_CORE.error( Msg.getMsg( "Config.error.locationLogFile", logfilename.getAbsolutePath() ) );
            }
        }
        else
        {
            LogManager.setLogStream( System.out );
        }
    }

    /**
     * Returns the configuration unchanged if it is already temporary, so repeated calls in
     * configureLogging reuse one temporary copy. Otherwise it hands the current properties to the
     * configuration manager as temporary properties and returns the resulting configuration.
     */
    private static Configuration toTemporaryConfiguration( Configuration configManager )
    {
        if( configManager instanceof TempConfiguration )
        {
            return configManager;
        }
        // Also refreshes the shared persistence reference as a side effect.
        persistence = Persistence.getInstance();
        return ConfigurationManager.getInstance().setTemporaryProperties( configManager.getProperties() );
    }

    /**
     * Set the logging level of all core logger
     *
     * @param level the new log level
     */
    public static void setLogLevel( LogLevel level )
    {
        // Changes the live level of each logger named in CoreLoggers.CORE_LOGGERS; unlike the
        // two-argument variant, nothing is written to a configuration.
        Set<String> apis = CoreLoggers.CORE_LOGGERS;
        for( String api : apis )
        {
            LogManager.getLogger( api ).setLogLevel( level.getValue() );
        }
    }

    /**
     * Set the log level of the core logger
     *
     * @param level the new log level
     * @param config the configuration to store the log levels in
     */
    public static void setLogLevel( LogLevel level, Configuration config )
    {
        // Reads the stored levels as JSON, or starts from the defaults when the key is absent.
        // Every core logger name is set to the new numeric level and the JSON is written back;
        // entries for other loggers keep their values.
        String levels = config.get( ConfigKey.LOG_LEVELS.getKey() );
        LogLevelsDefaults logLevels;
        if( levels != null )
        {
            logLevels = new Json().fromJson( levels, LogLevelsDefaults.class );
        }
        else
        {
            logLevels = new LogLevelsDefaults();
        }
        Integer levelId = level.getValue();
        Set<String> apis = CoreLoggers.CORE_LOGGERS;
        for( String api : apis )
        {
            logLevels.put( api, levelId );
        }
        String newLevels = new Json().toJson( logLevels );
        config.put( ConfigKey.LOG_LEVELS.getKey(), newLevels );
    }

    /**
     * Created in registerExtension. The background task started in init calls initIndex on it, so
     * registerExtension must have run before that task executes.
     */
    private ProfilePersistenceManagerImpl profilePersistenceManager;

    /**
     * Registers each preinstalled profile at once, then hands the rest of the setup to the common
     * fork-join pool, so init can return before that work ends. The task builds the profile index
     * and fetches the shared persistence unless the configuration scope is 4. It logs license
     * information on a separate sub-thread, then sets up the default filters, the OCR languages
     * and the plugin translation bundles, in that order. preInit waits on this pool in
     * command-line mode.
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        CoreSystemStructureProvider.addFilterPropertyLicense( PLUGIN_ID );
        for( ProfilePersistence profilePersistence : PreInstalledProfile.getAllPreInstalledProfiles() )
        {
            DynamicExtensionManager.getInstance().register( ProfilePersistence.class, profilePersistence );
        }
        ForkJoinPool.commonPool().execute( () -> {
            LogManager.getApplicationLogger().debug( "Initializing pdfc core plugin" );
            profilePersistenceManager.initIndex();

            if( ConfigurationManager.getInstance().getCurrent().getScope() != 4 )
            {
                persistence = Persistence.getInstance();
            }
            // Runs on its own sub-thread with a fresh session, so the steps after it do not wait
            // for the license lookup.
            ThreadPool.DEFAULT.startSubThread( () -> {
                // Log license information
                logLicenseInfo();
            }, new BaseRunnableSession() );
            updateDefaultFilters();
            findInstalledOCRLanguages();
            registerPluginBundles();
        } );
    }

    /**
     * Register bundle for i18n.
     */
    void registerPluginBundles()
    {
        // Maps each loaded plugin's class loader to its id so a provider can be traced back to the
        // plugin that loaded it; if two plugins share a loader, the id visited later replaces the
        // earlier one.
        Map<ClassLoader, String> pluginClassLoader = new HashMap<>();
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        for( String pluginId : pluginManager.getLoadedPlugins() )
        {
            pluginClassLoader.put( pluginManager.getPluginDescription( pluginId ).getClassLoader(), pluginId );
        }
        List<Msg.ResourceBundleProvider> localizationProviders = pluginManager.get( Msg.ResourceBundleProvider.class );
        for( Msg.ResourceBundleProvider provider : localizationProviders )
        {
            // Providers of this type carry their own plugin id, so they skip the class-loader
            // lookup.
            if( provider instanceof I18nMessageToBundleProvider )
            {
                String pluginId = ((I18nMessageToBundleProvider)provider).getPluginID();
                Msg.addPluginBundle( pluginId, provider );
                continue;
            }
            ClassLoader classloader = provider.getClass().getClassLoader();
            String pluginId = pluginClassLoader.get( classloader );
            // A provider loaded by this plugin's own class loader is not registered under any id
            // and is logged as an error, the same as one whose loader belongs to no loaded plugin.
            if( pluginId != null && classloader != getClass().getClassLoader() )
            {
                Msg.addPluginBundle( pluginId, provider );
            }
            else
            {
                PDFCCore.LOGGER_CORE.error( "Cannot determine the source plugin for translation provider '" + provider.getClass().getName() + "'." );
            }
        }
    }

    /**
     * Logs license information to the log file
     */
    void logLicenseInfo()
    {
        // Logs the version, then either the license text of the current model or the word none
        // when there is no license model.
        LicenseModel currentLicenseModel = PDFCLicenseChecker.getCurrentLicenseModel();
        PDFCCore.LOGGER_CORE.info( "i-net PDFC version: " + PDFC.getVersion( true, true ) );
        StringBuilder versionString = new StringBuilder();
        if( currentLicenseModel != null )
        {
            versionString.append( currentLicenseModel.getLicenseInfoText() );
        }
        else
        {
            versionString.append( "none" );
        }
        PDFCCore.LOGGER_CORE.info( "i-net PDFC license: " + versionString );
    }

    /**
     * Removes the filters that are not available from the default filter list.
     */
    void updateDefaultFilters()
    {
        // Gathers the input and result filter keys and compares them, ignoring case, against the
        // default FILTERS value, whose entries may be split by commas or semicolons. Kept entries
        // keep their original case and order and are joined again with commas. Example: default
        // A;b,C with available keys {a, C} becomes A,C.
        Set<String> availableFilters = new HashSet<>( FilterFactory.getAvailableInputFilterKeys() );
        List<String> filterKeys = FilterFactory.getAvailableResultFilterKeys();
        availableFilters.addAll( filterKeys );
        Set<String> availableFiltersLowerCase = availableFilters.stream().map( s -> s.toLowerCase() ).collect( Collectors.toSet() );
        String defaultFilters = PDFCProperty.FILTERS.getDefaultValue();
        String[] defaultFiltersArray = defaultFilters.split( ",|;" );
        List<String> newDefaultFilters = new ArrayList<>();
        for( String fi : defaultFiltersArray )
        {
            if( availableFiltersLowerCase.contains( fi.toLowerCase() ) )
            {
                newDefaultFilters.add( fi );
            }
        }
        PDFCPropertyUpdater.modifyDefault( PDFCProperty.FILTERS, String.join( ",", newDefaultFilters ) );
    }

    /**
     * Find the installed OCR languages and store them in the central property
     */
    public static void findInstalledOCRLanguages()
    {
        // Clears the shared language list first, so afterwards it holds exactly the languages
        // reported by the factories that succeeded.
        List<OcrFactory> ocrFactories = DynamicExtensionManager.getInstance().get( OcrFactory.class );
        LanguageValues.DEFAULT_INSTANCE.reset();
        for( OcrFactory ocrFactory : ocrFactories )
        {
            try
            {
                for( String language : ocrFactory.createInstance().getInstalledLanguageFiles() )
                {
                    // The display name is passed as a supplier, so it is computed only when asked
                    // for and uses the client locale of the thread that asks.
                    LanguageValues.DEFAULT_INSTANCE.addLanguage( language, () -> languageDisplayName( language ) );
                }
            }
            catch( Throwable e )
            {
                // A failing factory is skipped and the loop goes on with the next one; failures
                // that carry an error code are dropped silently and all others are logged.
                if( e instanceof HasErrorCode )
                {
                    // errors with an error code are not logged
                    continue;
                }
                PDFCCore.LOGGER_CORE.error( e );
            }
        }
    }

    /**
     * Retrieves the display name of a given language code
     *
     * @param tesseractLang the language code
     * @return the display name
     */
    private static String languageDisplayName( String tesseractLang )
    {
        // Splits the code at its first underscore: the part before it is looked up as a language
        // tag and the rest is shown in parentheses. Example: ab_cd gives identifier ab and suffix
        // cd, which ends as the display name followed by (cd). A code with no underscore, or one
        // that starts with an underscore, is not split.
        Locale clientLocale = ClientLocale.getThreadLocale();
        String displayName;
        String identifier = tesseractLang;
        String countryCode = "";
        int secondUnderline = identifier.indexOf( '_' );
        if( secondUnderline > 0 )
        {
            countryCode = identifier.substring( secondUnderline + 1, identifier.length() );
            identifier = identifier.substring( 0, secondUnderline );
        }
        displayName = Locale.forLanguageTag( identifier ).getDisplayName( clientLocale );
        String tesseractIdentifier;
        // When the locale lookup returns the identifier itself, the identifier was not recognised.
        // TESS_MAP is then asked for another tag to try, and if it has none, the raw identifier
        // stays the display name.
        if( displayName.equals( identifier ) )
        {
            tesseractIdentifier = LanguageValues.TESS_MAP.get( displayName );
            if( tesseractIdentifier != null )
            {
                displayName = Locale.forLanguageTag( tesseractIdentifier ).getDisplayName( clientLocale );
            }
        }
        if( countryCode.length() > 0 )
        {
            displayName = displayName + " (" + countryCode + ")";
        }
        return displayName;
    }

    /**
     * Registers this plugin's services with the manager. The application description is registered
     * only when pdfc or pdfc.gui is the core plugin, the reporting services only when reporting is
     * available, and the parser services through a callback that runs if parser.pdf is loaded. It
     * also creates profilePersistenceManager, which the task started by init depends on.
     */
    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        LogManager.getApplicationLogger().debug( "Registering pdfc core plugin extensions" );
        // Registers the type resolver for the highlights within the message system
        Json.registerTypeResolver( HighlightData.Highlight.class, new HighlightTypeResolver() );

        if( PLUGIN_ID.equals( manager.getCorePluginId() ) || PLUGIN_ID_GUI.equals( manager.getCorePluginId() ) )
        {
            manager.register( ApplicationDescription.class, getApplicationDescription() );
        }

        manager.register( ComparatorFactory.class, new ContinuousComparatorFactory() );

        manager.register( ComparatorFactory.class, new StrictComparerFactory() );

        manager.register( CompareRunnerFactory.class, new PoolCompareRunnerFactory() );

        // Both sort filters carry the internal flag; the BIDI sort filter and the
        // SOLVEFALSEREPLACE result filter also carry executeAlways.
        manager.register( ISortFilterFactory.class,
                          new SortFilterFactoryBase<>( "type",
                                                       TypeFilter.class,
                                                       Arrays.asList( IFilterFactory.FLAG.internal ) ) );
        manager.register( ISortFilterFactory.class,
                          new SortFilterFactoryBase<>( "BIDI",
                                                       BidiSortFilter.class,
                                                       Arrays.asList( IFilterFactory.FLAG.internal, IFilterFactory.FLAG.executeAlways ) ) );

        manager.register( IResultFilterFactory.class,
                          new ResultFilterFactoryBase<>( "SOLVEFALSEREPLACE",
                                                         LocationMixUpFilter.class,
                                                         Arrays.asList( IFilterFactory.FLAG.internal, IFilterFactory.FLAG.executeAlways ) ) );

        manager.register( ResultFilterFactory.class, new ResultFilterFactory<>( PerModificationResultFilter.class, "PerModificationFilter" ) );

        manager.register( ConfigStructureProvider.class, new PdfcStructureProvider() );
        profilePersistenceManager = new ProfilePersistenceManagerImpl();
        manager.register( ProfilePersistenceManager.class, profilePersistenceManager );

        manager.register( PageGraphicsConverter.class, new PageGraphicsConverterImpl() );

        // Sync setting:
        manager.register( UserField.class, UserSettingsImpl.SETTINGS );

        // command line:
        manager.register( CommandLineParameter.class, LogParameters.LogParameter.LOG_LEVEL );
        manager.register( CommandLineParameter.class, LogParameters.LogParameter.LOG_MAXERROR );
        manager.register( CommandLineParameter.class, LogParameters.LogParameter.LOG_FILE );
        manager.register( CommandLineParameter.class, new ImageScaleParameter() );
        manager.register( CommandLineParameter.class, new ConfigParameter() );

        manager.register( ProductLogoProvider.class, logoProvider );

        // Reporting counts as present if its plugin is loaded or the report engine class is on the
        // class path. The registrations below run at once on this thread, and they also switch the
        // current configuration to native fonts.
        if( manager.isPluginLoaded( "reporting" ) || getClass().getResource( "/com/inet/report/Engine.class" ) != null )
        {
            new Runnable()
            {
                @Override
                public void run()
                {
                    // Read/write report plugin permissions for the Url
                    manager.register( PluginPermissionChecker.class, new ReportPluginPermissionChecker() );

                    // Initialize report printing
                    manager.register( ReportPDFPresenterFactory.class, new ReportPDFPresenterFactoryImpl() );
                    manager.register( Preview.class, new ReportPreviewImpl() );
                    manager.register( PrintToPDFFactory.class, new PrintToPDFFactoryImpl() );
                    manager.register( DocumentFontListener.class, new FontGenerationCtrl() );
                    ConfigurationManager.getInstance().getCurrent().put( ConfigKey.USE_NATIVE_FONTS, "true" );
                }
            }.run();
        }

        // Runs only if the parser.pdf plugin is loaded; it registers the PDF document factory, the
        // paint converter factory, the paint comparator factory and the font factory.
        ServerPluginManager.getInstance().runIfPluginLoaded( "parser.pdf", () -> new Executable()
        {
            @Override
            public void execute()
            {
                ServerPluginManager pluginManager = ServerPluginManager.getInstance();
                PdfParserInitializer pdfParserInitializer = new PdfParserInitializer(); // init it first
                Logger logger = PDFParser.LOGGER; // init it first

                pluginManager.register( DocumentFactory.class, new PDFDocumentFactory() );
                pluginManager.register( PaintConverterFactory.class, new PaintConverterFactoryImpl() );
                pluginManager.register( PaintComparatorFactory.class, new PaintComparatorFactoryImpl() );
                // Each new font gets the next font key from the store map of the session that is
                // current when the font is created.
                pluginManager.register( FontFactory.class, d -> new SerializableGeneralFont( d, PdfcSession.getSession().getStoreMap().nextKey( PdfcRenderCache.CONTENT_TYPE.font ) ) );
            }
        } );
    }

    /**
     * Adds the main help provider and the configuration help provider in every case, and the
     * parser help only when parser.pdf is loaded; each is added with an empty string array.
     */
    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        // PDFC
        helpProviderContainer.add( new HelpProviderImpl( "pdfc", 2101, (Permission)null ){/*empty body*/}, new String[0] );

        //  Configuration
        helpProviderContainer.add( new ConfigHelpProvider( "configuration", 2102, new Permission[] {Permission.CONFIGURATION} )
        {/*empty body*/}, new String[0] );

        // PDF-Parser
        ServerPluginManager.getInstance().runIfPluginLoaded( "parser.pdf", () -> new Executable()
        {
            @Override
            public void execute()
            {
                helpProviderContainer.add( new HelpProviderImpl( "parser", 2250, (Permission[])null ){/*empty body*/}, new String[0] );
            }
        } );
    }

    /**
     * Empty: this plugin does nothing on reset.
     */
    @Override
    public void reset()
    {
    }

    /**
     * Empty as well: this plugin does nothing on restart.
     */
    @Override
    public void restart()
    {
    }

    /**
     * Stores the key for the calling thread only; appendTrialLicenseParameters reads it when it
     * builds the activation parameter.
     */
    static void setActivationKey( String secretForActivation )
    {
        activationKey.set( secretForActivation );
    }

    /**
     * Asks for force=true on the next trial URL built on this thread.
     */
    static void setForceActivation()
    {
        forceActivation.set( Boolean.TRUE );
    }

    /**
     * Switches license validation into command-line mode for all threads; nothing in this class
     * switches it back.
     */
    static void setCommandLineMode()
    {
        commandLineMode = true;
    }

    /**
     * Application description for the standalone server.
     *
     */
    @InternalApi
    public static class PDFCApplicationDescription implements ApplicationDescription
    {

        /**
         * Built once per description instance from the full version string.
         */
        @Nonnull
        private final Version version = new Version( PDFCVersion.getVersion( true, true ) );

        @Nonnull
        @Override
        public Version getVersion()
        {
            return version;
        }

        @Override
        @Nonnull
        public String getApplicationName()
        {
            return APP_NAME;
        }

        /**
         * Keeps the best entry according to isBetterLicense; returns null for an empty list or
         * when no entry belongs to this application.
         */
        @Override
        public LicenseInfo getActiveLicenseInfo( List<LicenseInfo> licenseInfoList )
        {
            LicenseInfo current = null;
            for( LicenseInfo li : licenseInfoList )
            {
                if( isBetterLicense( current, li ) )
                {
                    current = li;
                }
            }
            return current;
        }

        /**
         * Decides in a fixed order. The candidate must name this application under app. Any such
         * candidate beats having none, an invalid candidate loses, and a valid one beats an
         * invalid one. A higher major version wins unless the old license has no expiration. After
         * that, outside the GUI, gaining command-line or API rights wins, and with a web server
         * loaded, gaining server rights wins. Example: an old valid major 23 that expires against
         * a new valid major 24 gives true.
         */
        private static boolean isBetterLicense( LicenseInfo oldValue, LicenseInfo v )
        {
            // The application name comes from the registered ApplicationDescription, not from this
            // instance.
            ApplicationDescription appDescription = PluginManager.getSingleInstance( ApplicationDescription.class );
            if( v == null || !appDescription.getApplicationName().equals( v.getAttributes().get( "app" ) ) )
            {
                return false;
            }
            if( oldValue == null )
            {
                return true;
            }
            if( !v.isValid() )
            {
                return false;
            }
            if( !oldValue.isValid() && v.isValid() )
            {
                return true;
            }

            int oldMajor = LicenseSupport.getMajorVersion( oldValue.getAttributes() );
            if( (LicenseSupport.getMajorVersion( v.getAttributes() ) > oldMajor) && !LicenseSupport.hasNoExpiration( oldValue.getAttributes() ) )
            {
                return true;
            }
            LicenseModel oldmodel = new LicenseModel( oldValue );
            LicenseModel locValue = new LicenseModel( v );

            ServerPluginManager internalPluginManager = ServerPluginManager.getInstance();
            if( !PLUGIN_ID_GUI.equals( internalPluginManager.getCorePluginId() ) )
            {
                if( !oldmodel.isCommandLine() && locValue.isCommandLine() )
                {
                    return true;
                }

                if( !oldmodel.isAPI() && locValue.isAPI() )
                {
                    return true;
                }
            }

            if( internalPluginManager.isPluginLoaded( "webserver" ) )
            {
                if( !oldmodel.isServer() )
                {
                    if( locValue.isServer() )
                    {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Checks whether the beta version has expired.
         *
         * @param properties the license properties
         * @return the error supplier or null if there is no error
         */
        public static Supplier<String> validateBetaExpiration( Map<String, String> properties )
        {
            // Starts from the error already stored under error. It replaces that error with the
            // beta-expired message when an expiry date exists and the build time is not before it,
            // that is, on or after that date.
            Supplier<String> err = (Supplier<String>)(Object)properties.get( "error" );

            Date betaExpiry = PDFCVersion.getBetaExpiry();
            if( betaExpiry != null && !PDFCVersion.buildTime.before( betaExpiry ) )
            {
                err = () -> Msg.getMsg( "License.BetaExpired" );
            }
            return err;
        }

        /**
         * Checks whether the hardware id of the license matches this machine.
         *
         * @param properties the license properties
         * @return the error supplier or null if there is no error
         */
        public static Supplier<String> validateHardwareCheck( Map<String, String> properties )
        {
            // Without an hwid entry no hardware check takes place and null is returned.
            String hwid = properties.get( "hwid" );
            if( hwid != null && !PDFCLicenseChecker.testForCorrectHardwareHash( hwid ) )
            {
                return () -> Msg.getMsg( "License.Invalid" );
            }
            return null;
        }

        public static boolean isTrial( Map<String, String> properties )
        {
            return LicenseSupport.isTrial( properties );
        }

        /**
         * The checks run only if no error came in and the license names this application. The
         * first failing check sets the error and the later checks are skipped. They run in this
         * order: beta expiry, server rights when a web server is loaded, GUI rights when pdfc.gui
         * is the core plugin, command-line rights in command-line mode, API rights when none of
         * those modes apply, and last the hardware id. Example: a server run whose properties lack
         * server=true gets the not-server error.
         */
        @Nonnull
        @Override
        public LicenseInfo validate( Map<String, String> properties )
        {
            final String name = properties.get( "displayname" );
            final String licensee = properties.get( "licensee" );
            Supplier<String> err = (Supplier<String>)(Object)properties.get( "error" );

            boolean trial = isTrial( properties );

            if( err == null && getApplicationName().equals( properties.get( "app" ) ) )
            {
                err = validateBetaExpiration( properties );
                ServerPluginManager internalPluginManager = ServerPluginManager.getInstance();
                boolean isServer = internalPluginManager.isPluginLoaded( "webserver" );
                boolean isGui = PLUGIN_ID_GUI.equals( internalPluginManager.getCorePluginId() );

                if( err == null && isServer && !"true".equals( properties.get( "server" ) ) )
                {
                    err = () -> Msg.getMsg( "License.NotServer" );
                }
                if( err == null && isGui && !"true".equals( properties.get( "gui" ) ) )
                {
                    err = () -> Msg.getMsg( "License.NotGUI" );
                }
                if( err == null && commandLineMode && !"true".equals( properties.get( "commandline" ) ) )
                {
                    err = () -> Msg.getMsg( "License.NotCommandline" );
                }
                // API mode is what remains when the run is neither command line, server nor GUI.
                boolean isAPI = !commandLineMode && !isServer && !isGui;

                if( err == null && isAPI && !"true".equals( properties.get( "api" ) ) )
                {
                    err = () -> Msg.getMsg( "License.NotAPI" );
                }
                if( err == null )
                {
                    err = validateHardwareCheck( properties );
                }
            }

            // The display name is wrapped in a supplier; the error supplier stays null when every
            // check passed.
            return new LicenseInfo( () -> name, licensee, err, trial, properties );
        }

        /**
         * Appends query parameters chosen by the trial type used last. An unset type is treated as
         * an empty string and falls to the default case, which sends the hashed hardware key.
         */
        @Override
        public void appendTrialLicenseParameters( @Nonnull StringBuilder url, @Nonnull ConfigStructureSettings settings )
        {
            String lastUsedType = settings.getValue( "license.generateTrial.select" );
            if( lastUsedType == null )
            {
                lastUsedType = "";
            }

            switch( lastUsedType )
            {
                case "license.generateTrial.server":
                    // The server type prefers a machine id the user entered and falls back to this
                    // machine's hashed key.
                    String id = settings.getValue( "license.generateTrial.machine.id" );
                    if( id == null )
                    {
                        id = PDFCLicenseChecker.getHashedHardwareKey();
                    }
                    url.append( "&hwid=" ).append( EncodingFunctions.encodeUrlParameter( id ) );
                    break;
                case "license.generateTrial.domain":
                    String domain = settings.getValue( "license.generateTrial.domain.name" );
                    // The domain type adds nothing when no domain was entered.
                    if( domain != null )
                    {
                        url.append( "&domain=" ).append( EncodingFunctions.encodeUrlParameter( domain ) );
                    }
                    break;
                case "license.generateTrial.cloud":
                    String fqdn = settings.getValue( "license.generateTrial.fqdn" );
                    url.append( "&fqdn=" ).append( EncodingFunctions.encodeUrlParameter( fqdn ) );
                    break;
                case "license.generateTrial.privatecloud":
                    try
                    {
                        // Only the host part of the configured server URL is sent; a malformed URL
                        // is rethrown through ErrorCode.throwAny.
                        URL urlSub = new URL( settings.getValue( ConfigKey.SERVER_URL ) );
                        url.append( "&cloudhost=" ).append( EncodingFunctions.encodeUrlParameter( urlSub.getHost() ) );
                    }
                    catch( MalformedURLException e )
                    {
                        ErrorCode.throwAny( e );
                    }
                    break;
                default:
                    url.append( "&hwid=" ).append( EncodingFunctions.encodeUrlParameter( PDFCLicenseChecker.getHashedHardwareKey() ) );
                    break;
            }

            // The force flag is used once per thread: it is reset after use, so a later URL on the
            // same thread does not carry it.
            if( Boolean.TRUE.equals( forceActivation.get() ) )
            {
                url.append( "&force=true" );
                forceActivation.set( Boolean.FALSE );
            }

            // The actkey parameter name is always appended; if building the value fails, the error
            // is logged and the URL ends with an empty value.
            url.append( "&actkey=" );

            try
            {
                String key = activationKey.get();
                boolean isDocker = CoreSystemStructureProvider.isDocker();
                // A missing key, or the plain trial marker, is replaced by the trial activation
                // marker, with a SITE_ prefix when running in Docker; any other key is sent as is.
                url.append( EncodingFunctions.encodeUrlParameter( key == null || key.equals( "TRIAL_ACTIVATION" ) ? (isDocker ? "SITE_TR" : "TR") + "IAL_ACTIVATION" : key ) );
            }
            catch( Exception e )
            {
                LogManager.getConfigLogger().error( e );
            }
        }

        /**
         * Picks one of two base pages, depending on whether the server runs in Docker, then
         * appends the hashed hardware key and the major version.
         */
        @Override
        public String getTrialLicenseBrowserURL()
        {
            String link = "https://www.vendor.example/products/pdf-content-comparer/activate?uid=";
            if( CoreSystemStructureProvider.isDocker() )
            {
                link = "https://www.vendor.example/products/pdf-content-comparer/cloud?uid=";
            }
            return link + EncodingFunctions.encodeUrlParameter( PDFCLicenseChecker.getHashedHardwareKey() ) + "&version=" + version.getMajor();
        }

        @Override
        public String getDefaultSupportAddress()
        {
            return "pdfc@vendor.example";
        }

        @Override
        public int getDefaultPort()
        {
            return 9900;
        }

        /**
         * Lists the comparison, store and config manager modules as priority modules in that
         * order, with no other modules, and takes the logo from getLogoURL(96).
         */
        @Override
        public RemoteGuiInformation getRemoteGuiInformation()
        {
            ModulePriority priority = new ModulePriority();
            ArrayList<String> priorityList = new ArrayList<>();
            priorityList.add( "/comparison" );
            priorityList.add( "/store" );
            priorityList.add( "/configmanager" );
            ArrayList<String> otherModules = new ArrayList<>();
            priority.setPriorityModules( priorityList );
            priority.setOtherModules( otherModules );
            RemoteGuiInformation remoteGuiInformation = new RemoteGuiInformation( priority );
            remoteGuiInformation.setLogoURL( getLogoURL( 96 ) );
            remoteGuiInformation.setAuthenticationIconURL( getClass().getResource( "/com/inet/pdfc/images/PDFC_icon_authentication.png" ) );
            remoteGuiInformation.setFaviconURL( getClass().getResource( "/com/inet/pdfc/images/favicon.ico" ) );
            return remoteGuiInformation;
        }

        @Override
        public URL getLogoURL( int height )
        {
            // Heights of 64 and above use the 96-pixel icon and smaller heights the 32-pixel icon;
            // for example, 48 gives the 32-pixel icon.
            return getClass().getResource( height >= 64 ? "/com/inet/pdfc/images/PDFC_icon_96.png" : "/com/inet/pdfc/images/PDFC_icon_32.png" );
        }

        @Override
        public int getDefaultNumberOfJobs()
        {
            // Takes the smaller of half the processor count and the heap size in whole 512 MB
            // units, both rounded down. Example: 8 processors and a 3072 MB heap give min(4, 6) =
            // 4; 16 processors and a 2048 MB heap give min(8, 4) = 4.
            return (int)Math.min( Runtime.getRuntime().availableProcessors() / 2, //
                                  Runtime.getRuntime().maxMemory() / 1024 / 1024 / 512 );// one job per 512 MB of heap
        }

        @Override
        @Nullable
        public URL getHelpPrintReport()
        {
            // The relative name is resolved against this class's package.
            return PDFCApplicationDescription.class.getResource( "print/help.rpt" );
        }

    }

    @Override
    public RecoveryLauncher getRecoveryLauncher()
    {
        return new PDFCRecoveryConfiguration();
    }

    /**
     * Get the application description.
     *
     * @return the description
     */
    public ApplicationDescription getApplicationDescription()
    {
        return new PDFCApplicationDescription();
    }

    /**
     * Returns false only when the first start argument is cmd, the case that preInit handles
     * itself.
     */
    @Override
    public boolean startWithProcessStarter()
    {
        String[] args = CoreServerPlugin.Start.getArgs();
        return args.length == 0 || !"cmd".equals( args[0] );
    }

    @Override
    public void preInit( ServerPluginDescription desc )
    {
        // PDFCPreInit runs in every mode; the rest runs only when the first argument is cmd.
        PDFCPreInit.init();
        String[] args = CoreServerPlugin.Start.getArgs();
        if( args.length > 0 && "cmd".equals( args[0] ) )
        {
            ServerPluginManager manager = ServerPluginManager.getInstance();
            // Applies the API plugin filter to the manager before the listener is registered.
            PluginManager.setPluginFilterForAPI( manager );
            manager.register( ServerPluginManagerListener.class, new ServerPluginManagerListener()
            {
                @Override
                public void initFinished()
                {
                    try
                    {
                        // Drops the leading cmd and passes the remaining arguments to the
                        // command-line entry point.
                        String[] arguments = Arrays.copyOfRange( args, 1, args.length );
                        LicenseModel licenseModel = PDFCLicenseChecker.getCurrentLicenseModel();
                        // Without a valid license, the background task that init started on the
                        // common pool may still be running; waiting for the pool to go quiet, for
                        // at most 10 seconds, gives it time to finish before the run starts.
                        if( licenseModel == null || !licenseModel.isValid() )
                        {
                            // give pending initialization tasks up to 10 seconds to finish
                            ForkJoinPool.commonPool().awaitQuiescence( 10, TimeUnit.SECONDS );
                        }
                        PDFC.main( arguments );
                        // Exits with 0 after a normal run; any throwable instead prints its stack
                        // trace to standard error and exits with 1.
                        System.exit( 0 );
                    }
                    catch( Throwable t )
                    {
                        t.printStackTrace( System.err );
                        System.exit( 1 );
                    }
                }
            } );
        }
    }
}
