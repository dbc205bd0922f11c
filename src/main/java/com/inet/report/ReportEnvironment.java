/*
 * Holds the report engine's process-wide state in static fields and offers static helpers for
 * turning request properties into engine settings. The static initializer caches the hub
 * configuration and registers a hub listener that re-runs initialize and forwards license key
 * changes. It also installs the log source provider, the error sink, the stack-trace-limiting log
 * filter and the file appender. initialize is synchronized and does its work only when the hub's
 * configuration object is no longer the cached one or when firstTime is set; shutdown2 sets
 * firstTime again so the next initialize runs fully. For requests, parseQueryString and
 * parseParameters build Properties, resolveFileType and applyExportFormat derive the report name
 * and content type, and runReport applies the result to a ReportEngine.
 */
package com.inet.report;

import com.inet.classloader.ClassLoaderManager;
import com.inet.classloader.UpdateableClassLoader;
import com.inet.config.ConfigEvent;
import com.inet.config.ConfigEventListener;
import com.inet.config.ConfigHub;
import com.inet.config.ConfigListEvent;
import com.inet.config.ConfigNames;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.lib.core.OS;
import com.inet.lib.layout2.Platform;
import com.inet.lib.layout2.UrlUtils;
import com.inet.logging.FileAppender2;
import com.inet.logging.LogEvent;
import com.inet.logging.LogFilter;
import com.inet.logging.LogManager;
import com.inet.logging.SourceProvider;
import com.inet.plugin.PluginDescriptor;
import com.inet.plugin.PluginManager;
import com.inet.i.resource.Resource;
import com.inet.report.biff.BaseLocator;
import com.inet.report.biff.FileUtil;
import com.inet.report.biff.ImageUtils;
import com.inet.report.biff.LocaleUtils;
import com.inet.report.biff.ReportConstants;
import com.inet.report.biff.ReportXmlUtil;
import com.inet.report.cache.CacheSettings;
import com.inet.report.cache.ReportCache;
import com.inet.report.config.font.FontUtils;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.converter.ReportConverter;
import com.inet.report.formula.FormulaEngine2;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;
import com.inet.report.pool.PoolManagerHolder;
import com.inet.report.pool.ThreadPool;
import com.inet.report.render.session.RenderSessionContext;
import com.inet.report.render.session.RenderThreadPool;
import com.inet.report.signing.SignerProvider;
import com.inet.report.signing.SignerProvider2;
import com.inet.report.statistics.Statistics;
import com.inet.report.translate.ReportTranslations;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Internal environment of the report engine: configuration, license check and property handling.
 */
public final class ReportEnvironment extends ReportParameters {

    /**
     * Base address for two log messages in initialize, which appends a page path to it: one in the
     * startup hint and one in the fatal message about the graphics system.
     */
    private static final String FAQ_URL = "http://www.acme.example/documentation/reports/online-help/support/faq";

    /**
     * Set by initialize from the debugMode setting. The comparison with "true" is exact and
     * case-sensitive, unlike the equalsIgnoreCase checks used for the other flags.
     */
    private static boolean                debugFlag;

    /**
     * Reads ConfigProperty.useNativeFonts on every isFeatureEnabled call, the same property that
     * ReportConfigProvider's featureEnabledSetting reads.
     */
    @SuppressWarnings("deprecation")
    private static final ConfigValue<Boolean> featureEnabled = new ConfigValue<Boolean>( ConfigProperty.useNativeFonts );

    /**
     * Set by initialize to true when the useImageCompression setting, trimmed, equals "true"
     * ignoring case; read through isCheckLicense.
     */
    private static boolean                    checkLicense = false;

    /**
     * Set by initialize from the useSetPageDevice setting, with the same case-insensitive "true"
     * test; read through isServerEnabled.
     */
    private static boolean                    serverEnabled = false;

    private static boolean                    shuttingDown  = false;

    /**
     * Set by initialize from the fontAutoScaling setting. A missing value defaults to "true", and
     * a failure while reading keeps the previous value.
     */
    private static boolean                    useCache    = false;

    /**
     * Set by initialize from the compressedPdf setting with a "true" default; read through
     * isLogEnabled.
     */
    private static boolean                    logEnabled  = false;

    /**
     * Starts as true, so applyProperties honours a "locale" property even before initialize runs.
     * initialize sets it to false only when useClientLocale is "false", ignoring case.
     */
    private static boolean                    localeEnabled = true;

    /**
     * Starts as false and becomes true only when initialize reads "true", ignoring case, from
     * useClientTimezone.
     */
    private static boolean                    timezoneEnabled = false;

    /**
     * True when compatibilityLevel is 10 or higher. A missing level counts as 14, so the flag is
     * true by default.
     */
    private static boolean                    extendedLimit;

    private static boolean                    legacyMode;

    /**
     * empty string array
     */

    public static final String[]              EMPTY_STRINGS = new String[0];

    /**
     * if used as prompt mode, no user input is accepted and all parameters must have an explicit value set before running the report
     */
    public static final String                EXPLICIT_VALUES_MODE = "VALUES_MUST_BE_EXPLICITLY_SET";

    /**
     * if used as prompt mode, no user input is accepted, parameters take their default value set in the report
     */
    public static final String                DEFAULT_VALUES_MODE = "TAKE_VALUE_FROM_DEFAULT_VALUES";
    /**
     * if used as prompt mode, the engine never prompts for values
     */
    public static final String                NEVER_PROMPT_MODE = "NEVER_PROMPT";

    /**
     * Key for reading the client address from environment.
     */
    public static final String CLIENT_ADDRESS_KEY = "clientadress";

    public static final String HTTP_METHOD = "http_method";

    public static final String HTTP_URL = "http_url";

    /**
     * Used by applyExportFormat only when neither init nor export_fmt names a format and no viewer
     * is given.
     */
    private static final ConfigValue<String> defaultExportFormat = new ConfigValue<String>( ConfigProperty.defaultRenderingFormat );

    /**
     * The configuration currently in use.
     */
    @Deprecated
    public static Configuration                   config;

    /**
     * Base name of the language resource bundle, read by initialize. getDefaultBundle uses it to
     * load bundles for locales that are not cached yet.
     */
    private static String                     bundleName;

    /**
     * Cache of locale to ResourceBundle, accessed under a lock on the map itself. Null means no
     * language resource is configured, and getDefaultBundle then returns null. initialize replaces
     * the map rather than clearing it.
     */
    private static HashMap                    resourceBundles;

    /**
     * Threshold used by the log filter installed in the static initializer. Each engine counter is
     * compared against it.
     */
    private final static int                  STACK_TRACE_LIMIT = 10;

    /**
     * Set by initialize from the formulaExpanderClass setting and returned by
     * getDefaultReportFolder.
     */
    private static String                     defaultReportFolder;

    static ReportPropertyConfigurer           propertyChecker;

    /**
     * Parsed once in the static initializer from the first three characters of java.version; 1.5
     * if parsing fails.
     */
    private static double                     javaVersion;

    /**
     * Forces the body of initialize to run even when the cached configuration is still current.
     * initialize clears it, and shutdown2 sets it again.
     */
    private static boolean                    firstTime;

    /**
     * Pool passed in through setReportCache. shutdown2 shuts it down only when it is non-null.
     */
    private static ThreadPool                 reportCache;

    /**
     * Holds 3 from class initialization until checkLicense runs inside initialize, and then either
     * 4096 or 4097.
     */
    private static int                        licenseFlags;

    /**
     * Maps a report string from request properties to the URL object found by findReportUrl.
     * resolveReportUrl reads and writes it while synchronized on the map.
     */
    static final HashMap<String, Object>      reportUrlCache;

    /**
     * Output extensions that resolveFileType rewrites: the extension becomes the init property and
     * the report name gets the "rpt" extension.
     */
    static final HashSet<String>              reportExtensions;

    static {
        // Any RuntimeException while getting the hub or adding the listener is printed and
        // rethrown, so class initialization of ReportEnvironment fails.
        try {
            ConfigHub hub = ConfigHub.getInstance();
            config = hub.getConfiguration();
            hub.addListener(new ConfigEventListener(){

                @Override
                @SuppressWarnings("deprecation")
                public void onChange( ConfigEvent event )
                {
                    // Type 0 events call initialize, which does real work only when the hub now
                    // returns a different configuration object or firstTime is set. Type 2 events
                    // are treated as lists of changed keys.
                    if(event.getType() == 0) {
                        ReportEnvironment.initialize();
                    } else if(event.getType() == 2) {
                        // List events that are not local return here, so the license manager is
                        // updated only for changes made in this process.
                        if(!event.isLocal())
                        {
                            return;
                        }

                        // propagate a changed license key to the license manager
                        ConfigListEvent listEvent = (ConfigListEvent)event;
                        List<String> list = listEvent.getKeys();
                        for( String key : list )
                        {
                            if(key.equals(LicenseManager.LICENSE_KEY_PARAM)) {
                                // Reads from the static config field, which initialize may since
                                // have replaced. The value is trimmed, with an empty default when
                                // the key is absent.
                                String licenseKey = config.get(LicenseManager.LICENSE_KEY_PARAM, "").trim();
                                LicenseManager.getInstance().setLicenseKey( licenseKey, config.get( "application", "" ) );
                            }
                        }
                    }

                }} );
        } catch (RuntimeException ex) {
            ReportHelper.printStackTrace( ex );
            throw ex;
        }
        // Runs once at class load, so a later change of the JVM default locale does not reach
        // ConfigProperty through this line.
        ConfigProperty.setCountry( Locale.getDefault().getCountry() );

        // Installs the font settings provider before the logging setup below.
        // registerConfigListener then notifies it once with the hub.
        registerConfigListener();

        // Log events get the current render session's engine as their source when a render session
        // context exists; otherwise the provider's default source is used.
        LogManager.setSourceProvider( new SourceProvider(){
            @Override
            public Object getSource()
            {
                if(RenderSessionContext.exists()) {
                    return RenderSessionContext.current().getEngine();
                } else {
                    return super.getSource();
                }
            }} );
        // Only Throwables reported during a render session are recorded. The error goes to the
        // status of the main report's engine, or of the parent engine when the failing report is a
        // subreport.
        ReportHelper.setErrorSink( new ReportHelper.ErrorSink(){

            @Override
            public void error( Object source )
            {
                if(source instanceof Throwable) {
                    if(RenderSessionContext.exists()) {
                        Throwable throwable = (Throwable)source;
                        ReportEngine engine = RenderSessionContext.current().getEngine().getDocument();
                        ReportEngine2 reportData = engine.reportData;
                        if(reportData != null) {
                            try
                            {
                                int reportId = reportData.id;
                                if(reportData.isMainReport()) {
                                    engine.getStatus2().addError(new ErrorInfo(throwable, reportId, throwable.getMessage()));
                                } else {
                                    engine.getParentEngine().getStatus2().addError(new ErrorInfo(throwable, reportId, throwable.getMessage()));
                                }
                            }
                            catch( ReportException2 e )
                            {
                                // ErrorSink must not throw an error for not crashing the error system
                            }
                        }
                    }
                }
            }} );
        LogManager.setFilter( new LogFilter(){

            @Override
            public boolean accept( LogEvent event )
            {
                // Only events whose source is a ReportEngine are counted; all other events go
                // straight to the default filter.
                if (event.getSource() instanceof ReportEngine) {
                    // Create a shortened stack trace
                    ReportEngine reportEngine = (ReportEngine) event.getSource();
                    int warningNo;

                    // Events with a level value above 1 advance the engine's sequenceNo and the
                    // rest advance subreportCount. Each counter therefore reaches the limit on its
                    // own, and it is post-incremented, so the first event sees 0.
                    if (event.getLevel().getValue() > 1) {
                        warningNo = reportEngine.sequenceNo++;
                    } else {
                        warningNo = reportEngine.subreportCount++;
                    }
                    // With a limit of 10, counter values 0 to 10 pass to the default filter. Value
                    // 11 logs the notice once and is accepted, and every later value is accepted
                    // without calling super.accept.
                    if (warningNo > STACK_TRACE_LIMIT) {
                        if (warningNo == STACK_TRACE_LIMIT + 1) {
                            ReportHelper.info("stack trace disabled for further errors");
                        }
                        return true;
                    }
                }

                return super.accept(event);
            }} );
        LogManager.addAppender( new FileAppender2() );
        // Refreshes ReportHelper's cached log stream after the appender is added. initialize
        // repeats this at the end of its work.
        ReportHelper.setLogStream( LogManager.getLogStream() ); // initialize the LogStream field

        // Needed because config was just set from the hub, so isCurrentConfig alone would make the
        // first initialize call do nothing.
        firstTime         = true;
        // Placeholder value reported by getLicenseFlags until initialize calls checkLicense.
        licenseFlags      = 3;

        try {
            // Only the first three characters are parsed. "1.8.0_292" gives 1.8 and "17.0.2" gives
            // 17.0. A version string shorter than three characters, such as "17", is taken whole.
            String javaver = System.getProperty("java.version");
            javaVersion = Double.parseDouble(javaver.substring(0, Math.min(3, javaver.length())));
        } catch (Throwable t) {
            // Any failure, including a missing java.version that makes substring throw, leaves
            // 1.5.
            javaVersion = 1.5;
            ReportHelper.printStackTrace(t);
        }

        reportUrlCache = new HashMap<String, Object>();

        reportExtensions = new HashSet<String>();
        // resolveFileType checks extensions against this set after lower-casing them, so only
        // lower-case entries can match.
        reportExtensions.add( "java" );
        reportExtensions.add( "pdf" );
        reportExtensions.add( "htm" );
        reportExtensions.add( "html" );
        reportExtensions.add( "rtf" );
        reportExtensions.add( "xls" );
        reportExtensions.add( "svg" );
        reportExtensions.add( "csv" );
        reportExtensions.add( "data" );
        reportExtensions.add( "txt" );
        reportExtensions.add( "ps" );
        reportExtensions.add( "ps2" );
        reportExtensions.add( "ps3" );
        reportExtensions.add( "ods" );
    }

    /**
     * All members are static, so no instances are created.
     */
    private ReportEnvironment()
    {
        //nothing to do
    }

    /**
     * Gets the root report for the report engine.
     *
     * @param reportEngine
     *            the engine used for a report
     *
     * @return always an {@link ReportEngine2}.
     */
    public static ReportEngine2 getReportRoot( ReportEngine reportEngine )
    {
        return reportEngine.reportData;
    }

    /**
     * Gets the root report for the PositionedElement.
     *
     * @param area
     *            the element of the report
     * @return the root report
     */
    public static ReportEngine2 getRootOf( ReportElement area )
    {
        return area.owner;
    }

    /**
     * Gets the "root parser" for the {@link ReportEngine}.
     *
     * @param reportEngine
     *            the engine used for a report
     * @return the formula engine of the root report
     */
    public static FormulaEngine2 getFormulaFactory( ReportEngine reportEngine )
    {
        return reportEngine.reportData.getFormulaEngine();
    }

    /**
     * This method is used, if during reading a section is referenced but not
     * yet defined in a file.
     *
     * @param section
     *            Section
     * @param <T>
     *            instance type
     * @return the original of the given reference
     */
    @SuppressWarnings( "unchecked" )
    public static <T extends ReportElement> T resolve( T section )
    {
        // Returns the copy produced by cloneElement, cast unchecked to the argument's type, rather
        // than the argument itself.
        return (T)section.cloneElement();
    }

    /**
     * in case of fixed positions this index is used to layout the element in the correct order
     *
     * @param element report element
     * @return the layoutIndex
     */
    public static int getLayoutIndex(ReportElement element){
        // The layout index is stored in the element's defaultHeight field, so setLayoutIndex and
        // getLayoutIndex read and write the same value as defaultHeight.
        return element.defaultHeight;
    }

    /**
     * in case of fixed positions this index is used to layout the element in the correct order
     *
     * @param element report element
     * @param val the layoutIndex to set
     */
    public static void setLayoutIndex(ReportElement element, int val){
        element.defaultHeight = val;
    }

    /**
     * Return a copy of the given section.
     *
     * @param o
     *            Section
     * @return the copy
     */
    public static AreaPairRenderer getValueOf( AreaPairRenderer o )
    {
        // Delegates to copy(); the caller gets a separate AreaPairRenderer, not the argument.
        return o.copy();
    }

    /**
     * Applies the value of the corresponding properties.
     *
     * @param engine
     *            engine
     * @param props
     *            props
     * @throws ReportException2
     *             exception
     */
    public static void applyProperties( ReportEngine3 engine, Properties props )
            throws ReportException2
    {
        String encoding;
        encoding = props.getProperty( "locale" );
        if( encoding != null ) {
            // The locale is applied only while localeEnabled is set and the value has at least two
            // characters: "de_DE" goes to LocaleUtils.parseLocale, while "d" is ignored.
            if(localeEnabled && encoding.length() >= 2) {
                engine.setLocale2( LocaleUtils.parseLocale(encoding));
            }
        }
        String s = props.getProperty( "stopafterpage" );
        if( s != null ) {
            // A non-numeric value throws NumberFormatException, which this method does not catch,
            // so it reaches the caller.
            engine.setDpi( Integer.parseInt( props.getProperty( "stopafterpage", "0" ) ) );
        }
        // Every key is checked against every ValueSourceType name as a prefix of the lower-cased
        // key. When several names match, the last one in enum order sets the offset and the code.
        Enumeration<?> keys = props.propertyNames();
        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String lowerCaseKey = key.toLowerCase();
            int valueType = -1;
            int offset = -1;
            for( ReportConstants.ValueSourceType type : ReportConstants.ValueSourceType.values() ) {
                if(lowerCaseKey.startsWith( type.name() )) {
                    offset = type.name().length();
                    valueType = type.getCode();
                }
            }
            if(valueType != -1) {
                String value = props.getProperty( key );
                if( value == null ) {
                    continue;
                }
                // The suffix is cut from the original key, not the lower-cased one, so a parameter
                // name keeps its case.
                String indexString = key.substring( offset );
                if(!indexString.isEmpty()) {
                    // For code 6, a suffix that names a defined parameter sets that parameter by
                    // name, except "onrefresh", which is consumed without being set. Other
                    // suffixes fall through to numeric index handling.
                    if(valueType == 6 && engine.getDefinition( indexString ) != null) {
                        if(!indexString.equals("onrefresh")) {
                            engine.setParameter(indexString, value);
                        }
                        continue;
                    }

                    int index;
                    // A suffix that is not an integer, such as "abc", skips the key without any
                    // message.
                    try
                    {
                        index = Integer.valueOf( indexString );
                    }
                    catch( Throwable ex )
                    {
                        // not a numeric index
                        continue;
                    }
                    String val = value;
                    // Only codes 5, 6, 8 and 14 take effect; a key whose prefix matches any other
                    // type is ignored.
                    switch( valueType )
                    {
                        case 5:
                            engine.setIntOption(val, index);
                            break;

                        case 6:
                            engine.setIntParameter(val, index);
                            break;

                        case 8:
                            // Passwords are hex-encoded in the properties and decoded before use.
                            // The index counts the main report's connections first and then each
                            // subreport's, as resolved by findDataSource.
                            val = ReportHelper.decodeHexString(val);
                            Datasource source = findDataSource((ReportEngine) engine, index);
                            // An index past the last connection makes findDataSource return null,
                            // and the value is dropped.
                            if(source != null) {
                                source.setPassword(val);
                            }
                            break;

                        case 14:
                            Datasource source2 = findDataSource( (ReportEngine) engine, index );
                            if( source2 != null ) {
                                source2.setDataSourceName( val );
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs a {@link ReportEngine} configured with {@link Properties}.
     *
     * @param object
     *            context for the properties
     * @param engine
     *            the {@link ReportEngine}
     * @param props
     *            {@link Properties} with settings for the engine
     * @param configurer the property configurer, can be null
     * @param context the context passed to the configurer
     * @param hasReportFile a flag to indicate that client delivers a report file
     * @throws ReportException2
     *             for any error
     */
    public static void runReport( Object object, ReportEngine engine, Properties props,
            ReportPropertyConfigurer configurer, Object context, boolean hasReportFile )
            throws ReportException2
    {
        // check parameters
        if(props.getProperty( "report" ) == null && !hasReportFile) {
            // Without a "report" property and without a delivered report file, only a warning is
            // logged and the engine is left untouched.
            ReportHelper.warn( Messages.getMsg( "NoRptFile" ) );
            return;
        }

        // Bulk loading comes first, so the individual keys handled below are applied after it.
        engine.loadProperties( props );

        String s = props.getProperty( "queryfile" );
        if( s != null ) {
            try {
                String reportfile = props.getProperty( "report" );
                if( reportfile.indexOf( ':' ) < 3 ) {
                    reportfile = "file:" + reportfile;
                }
                URL base = new URL( reportfile );
                engine.setQueryFile( new URL( base, props.getProperty( "queryfile" ) ), engine.reportData.id);
            } catch( Throwable t ) {
                // Every failure here becomes InvalidQryURL, including the NullPointerException
                // that occurs when only a delivered report file and no "report" property exist.
                Object[] params = {};
                throw ReportExceptions.create(ErrorCode.InvalidQryURL, params); //$NON-NLS-1$
            }
        }
        String reportFileName = props.getProperty("report");
        if (reportFileName != null && !hasReportFile) {
            // When the client delivers the report file, the "report" property is not used as the
            // engine's path.
            engine.setReportPath(reportFileName);
        }

        s = props.getProperty( "sf" );
        if( s != null ) {
            engine.setRecordSelection( s );
        }

        // Runs before the global datasource and password below, so those values replace any
        // connection settings made here by index.
        applyProperties( engine, props );

        String password = props.getProperty("password");
        if (password != null) {
            try {
                // If decoding fails, the stack trace is printed and the raw value is still used as
                // the password.
                password = ReportHelper.decodeHexString(password);
            } catch (Throwable e) {
                ReportHelper.printStackTrace(e);
            }
        }

        String datasourceName = props.getProperty("datasource");
        if (datasourceName != null || password != null) {
            // collectDataSources returns the main report's connections plus those of each
            // subreport, and every one receives the same name or password.
            for (Datasource datasource :collectDataSources(engine)) {
                if (datasourceName != null) {
                    datasource.setDataSourceName(datasourceName);
                }
                if (password != null) {
                    datasource.setPassword(password);
                }
            }
        }

        s = props.getProperty("subreport_ondemand");
        if( s != null ) {
            engine.openSubreport( s );
        }

        // When both properties are present, openSubreport is called twice, and "subreport" comes
        // second.
        s = props.getProperty( "subreport" );
        if( s != null ) {
            engine.openSubreport( s );
        }

        s = props.getProperty( "gf" );
        if( s != null ) {
            engine.setGroupSelection( s );
        }

        s = props.getProperty( "reorder" );
        if( s != null && !s.isEmpty() ) {
            // The string is matched character by character against group and sort slots; see
            // applyOrderString.
            applyOrderString(engine, s, 0);
        }
        if (configurer != null) {
            try
            {
                // A ReportException2 from the configurer is rethrown to the caller, while any
                // other Throwable is logged and the run continues.
                configurer.configureWithContext( engine, props, context );
            }
            catch( ReportException2 e ) {
                throw e;
            }
            catch( Throwable ex )
            {
                ReportHelper.warn( "Could not check properties:" );
                ReportHelper.printStackTrace( ex );
            }
        }

        // These two calls come last, after every property and the configurer have changed the
        // engine.
        engine.resetStateIfNeeded();

        engine.initReferenceCounters();

    }

    /**
     * Consumes one character per sort slot, lower-cased: first groups 1 to groupCount ('a' gives
     * 0, 'd' gives 1), then sort fields ('a', 'd', 'b', 'e' give 0, 1, 16, 17), then each
     * subreport recursively. It returns the next unread position. Any other character still uses
     * up its slot but leaves that slot unchanged. Example with 2 groups, 1 sort field and no
     * subreports: "dxa" sets group 1 to 1, skips group 2 and sets sort field 0 to 0.
     */
    private static int applyOrderString(ReportEngine engine, String s, int startPos) throws ReportException2
    {
        int index = startPos;
        s = s.toLowerCase();
        int groupCount = engine.getGroupCount();

        // Stops when either the groups or the string run out, so a short string leaves the
        // remaining groups as they were.
        for (int i = 1; i <= groupCount  && index < s.length(); i++, index++) {
            int order;
            switch (s.charAt(index)) {
            case 'a':
                order = 0;
                break;
            case 'd':
                order = 1;
                break;
            default:
                continue;
            }
            AreaPairRenderer gf = engine.getAreaPair( i );
            gf.setSort( order );
            // Clears any sort direction formula along with setting the fixed order.
            gf.setSortDirectionFormula( null );
        }
        ReportDatabase fields = engine.getFields();
        int sortFields = fields.getSortFieldCount();
        for (int i = 0; i < sortFields && index < s.length(); i++, index++) {
            int order;
            switch (s.charAt(index)) {
            case 'a':
                order = 0;
                break;
            case 'd':
                order = 1;
                break;
            case 'b':
                order = 16;
                break;
            case 'e':
                order = 17;
                break;
            default:
                continue;
            }
            SortField field = fields.getSortField( i );
            field.setSort( order );
            field.setSortDirectionFormula( null );
        }
        int subreports = engine.getSubreportCount();
        for (int i = 0; i < subreports; i++) {
            // The subreport continues from the shared position, so a subreport's characters follow
            // those of the main report.
            index = applyOrderString(engine.getSubreport(i), s, index);
        }
        return index;
    }

    /**
     * Lists the main report's connections, then those of each entry in reportData.subReports, in
     * that order. The initial capacity of the list only affects sizing.
     */
    private static ArrayList<Datasource> collectDataSources(ReportEngine engine) throws ReportException2
    {
        int tableSources = engine.getDataSources().getTableSourceCount();
        int subCount = engine.reportData.subReports == null ? 0 : engine.reportData.subReports.size();
        ArrayList<Datasource> list = new ArrayList<Datasource>(tableSources+subCount);
        for( int i = 0; i < engine.getDataSources().getConnectionCount(); i++ ) {
            list.add( engine.getDataSources().getConnection( i ) );
        }
        for( int i = 0; engine.reportData.subReports != null && i < engine.reportData.subReports.size(); i++ ) {
            ReportEngine2 subReport = engine.reportData.subReports.get(i);
            ReportEngine subEngine = subReport.getEngine();
            for( int j = 0; j < subEngine.getDataSources().getConnectionCount(); j++ ) {
                list.add( subEngine.getDataSources().getConnection( j ) );
            }
        }
        return list;
    }

    /**
     * Resolves a flat index across the main report's connections and then each subreport's.
     * Example: with 2 main connections and 3 in the first subreport, index 3 is reduced to 1 and
     * returns that subreport's connection 1. An index beyond all connections returns null.
     */
    private static Datasource findDataSource(ReportEngine engine, int index)
    {
        DatabaseTables database = engine.reportData.getCache();
        if(index < database.getConnectionCount()) {
            return database.getConnection( index );
        }
        index -= database.getConnectionCount();
        for( int i = 0; engine.reportData.subReports != null && i < engine.reportData.subReports.size(); i++ ) {
            ReportEngine2 subReport = engine.reportData.subReports.get( i );
            DatabaseTables subDatabase = subReport.getCache();
            if(index < subDatabase.getConnectionCount()) {
                return subDatabase.getConnection( index );
            }
            index -= subDatabase.getConnectionCount();
        }
        return null;
    }

    /**
     * checks if the cache flag is valid
     *
     * @param cacheFlag
     *            the cache flag
     * @return true if cache flag is valid
     */
    protected static boolean isValidCacheFlag( int cacheFlag )
    {
        // Accepts exactly 6 through 11 plus 14 and 15; 12, 13 and all other values are rejected.
        return cacheFlag == 6
                || cacheFlag == 11
                || cacheFlag == 10
                || cacheFlag == 15
                || cacheFlag == 9
                || cacheFlag == 14
                || cacheFlag == 8
                || cacheFlag == 7;
    }

    /**
     * Processes a Java HTTP Servlet QueryString type set of properties that can
     * optionally be delimited using the Java&#153; Servlet HTTP Query ? delimitor.
     *
     * @param s
     *            the command line parameters used like
     *            <code>c:Proj/rpt/orders.rpt?test</code>
     * @param props
     *            the props into which the properties will be placed.
     * @param errmsgs
     *            true if duplicate properties should be reported
     */
    public static void parseQueryString( String s, Properties props,
            boolean errmsgs )
    {
        int i;

        // Null or empty input leaves props unchanged.
        if( s == null || ( s.length() == 0 ) ) {
            return;
        } else {
            // Every '?' becomes '&', including any that appear later in values, so
            // "c:Proj/rpt/orders.rpt?test" becomes "c:Proj/rpt/orders.rpt&test".
            s = s.replace( '?', '&' );
        }

        i = s.indexOf( '&' );
        if( i == -1 ) {
            i = s.length();
        }

        {
            String ss = s;
            if( i < s.length() ) {
                ss = s.substring( 0, i );
            }
            // If the first segment contains '=', the whole string is parsed as pairs. Otherwise
            // that segment is the report path: "orders.rpt?init=pdf" stores report "orders.rpt"
            // and then parses "init=pdf".
            if( ss.indexOf( '=' ) != -1 ) {
                parseParameters( s, props, errmsgs );
            } else {
                props.put( "report", ss );
                // With no '&', indexOf returns -1, so the whole string is parsed again; since it
                // has no '=', nothing more is added.
                parseParameters( s.substring( s.indexOf( '&' ) + 1 ), props,
                        errmsgs );
            }
        }
    }

    static String resolveFileType( Properties props )
    {
        String path = props.getProperty( "report" ); //$NON-NLS-1$
        // Without "report", the "context" property is used instead, with one leading slash
        // removed; it is moved into "report" and "context" is deleted.
        if( path == null ) {
            path = props.getProperty( "context" );
            if( path == null ) {
                return "";
            }
            if( path.startsWith( "/" ) ) {
                path = path.substring( 1 );
            }
            props.put( "report", path );
            props.remove( "context" );
        }
        int pos = path.lastIndexOf( '.' );
        // A path without a dot yields an empty type.
        if( pos < 0 ) {
            return "";
        }
        String type = path.substring( pos + 1 ).toLowerCase();
        // For a listed extension, "Sales.PDF" gives init "pdf", report "Sales.rpt" and the result
        // "rpt". Other extensions are returned lower-cased and leave props unchanged.
        if( reportExtensions.contains( type ) ) {
            props.put( "init", type );
            props.put( "report", path.substring( 0, path.length() - type.length() ) + "rpt" );
            return "rpt";
        }
        return type;
    }

    /**
     * parses a querystring or command line parameters into a properties object.
     *
     * @param s
     *            command line or query string
     * @param prop
     *            {@link Properties} to write the values into
     * @param errmsgs
     *            true if duplicate properties should be reported
     */
    @SuppressWarnings("deprecation")
    public static void parseParameters( String s, Properties prop,
                                        boolean errmsgs )
    {
        int from = 0;
        String key, value;
        int as;
        int i = 0;

        // Each segment ending in '&' is split at its first '=', so a value may contain further '='
        // signs. Segments without '=' are skipped.
        while( ( i = s.indexOf( '&', from ) ) != -1 ) {
            String str = s.substring( from, i );
            as = str.indexOf( '=' );
            if( as != -1 ) {
                // Keys are lower-cased before FileUtil.decode and values keep their case, so
                // "A=1&b=2&a=3" yields a=3 and b=2.
                key = str.substring( 0, as ).toLowerCase();
                value = str.substring( as + 1 );
                key = FileUtil.decode( key );
                value = FileUtil.decode( value );
                // A repeated key is still overwritten by the later value; the repetition is only
                // reported when errmsgs is set and debug logging is on.
                if( prop.getProperty( key ) != null ) {
                    if( errmsgs && ReportHelper.isDebug() ) {
                        ReportHelper.debug( "Warning, the following property has been specified at least twice: " + key );
                    }
                }
                prop.put( key, value );
            }
            from = i + 1;
        }
        // The text after the last '&', or the whole string if it has none, is handled the same way
        // as the segments in the loop.
        String str = s.substring( from );
        as = str.indexOf( '=' );
        if( as != -1 ) {
            key = str.substring( 0, as ).toLowerCase();
            value = str.substring( as + 1 );
            key = FileUtil.decode( key );
            value = FileUtil.decode( value );
            if( prop.getProperty( key ) != null ) {
                if( errmsgs && ReportHelper.isDebug() ) {
                    ReportHelper.debug( "Warning, the following property has been specified at least twice: " + key );
                }
            }
            prop.put( key, value );
        }
    }

    static String getEnvironmentName( Properties props )
    {
        // Delegates to the inherited toQueryStringUnsorted.
        return toQueryStringUnsorted( props );
    }

    /**
     * Column padding used by logProperties: keys shorter than PADDING_LENGTH are padded to that
     * width, and longer keys get no padding.
     */
    private static final String PADDING = ( "                                 " );

    private static final int PADDING_LENGTH = PADDING.length();

    static String truncateToWidth( String s, FontMetrics fm, int width )
    {
        int maxlength;
        if( s == null ) {
            return null;
        }
        maxlength = 0;
        // Only the text before the first newline is measured. The test is > 0, so a newline at
        // index 0 does not cut the string.
        if( s.indexOf( "\n" ) > 0 ) { // only the first line is used
            maxlength = 0;
            s = s.substring( 0, s.indexOf( "\n" ) );
        }
        // Adds up character widths and cuts just before the character that pushes the total over
        // width; a total equal to width is kept. With 5-pixel characters and a width of 12, "abcd"
        // becomes "ab".
        for( int i = 0; i < s.length(); i++ ) {
            maxlength += fm.charWidth( s.charAt( i ) );
            if( maxlength > width ) {
                s = s.substring( 0, i );
                break;
            }
        }
        return s;
    }

    /**
     * Saves statistics and then stops, in order, the pools, plugins, engine, cache pool, external
     * store, report cache, connection monitor and config names. The store is cleared so
     * StartupReportReader can register a new one, and the plugin manager's reset state makes
     * initialize call init again.
     */
    static void shutdown2()
    {
        Statistics.saveStatistics();
        PoolManagerHolder.getInstance().shutdown();
        com.inet.plugin.PluginManager.getInstance().reset();
        ReportEngine2.shutdown();
        if (reportCache!=null) {
            reportCache.shutdown();
        }
        ReportConverter store = ReportStoreProvider.getStore();
        if( store != null ) {
            store.stop();
            ReportStoreProvider.setStore( null );
        }
        ReportCache.shutdown();
        SqlDialect.connectionMonitor.stop();
        ConfigNames.stop();
        // Makes the next initialize run its full body even if the hub still returns the same
        // configuration.
        firstTime = true; // mark for re-init
    }

    /**
     * Set the report cache, needed for fast rendering, if null no cache is used.
     * @param reportCache2 ThreadPool to use for caching or null
     */
    static synchronized void setReportCache(ThreadPool reportCache2) {
        reportCache = reportCache2;
    }

    /**
     * Initializes the report environment.
     * Called at startup and in case of a config change.
     */
    @SuppressWarnings("deprecation")
    public static synchronized void initialize() {
        // isCurrentConfig compares object identity with the hub's current configuration. Because
        // the method is synchronized, concurrent config events run the body one after another.
        if( !isCurrentConfig() || firstTime )
        {
            firstTime = false;
            // From here on, isCurrentConfig is true until the hub returns a different
            // configuration object.
            config = ConfigHub.getInstance().getConfiguration();

            /////////////////////////////// CHECK license ///////////////////////////////

            checkLicense( "CC0000000000000000000000000000000");

            // LicenseInfo
            LicenseManager lm = LicenseManager.getInstance();

            // checks for the active license
            String licenseKey = config.get( LicenseManager.LICENSE_KEY_PARAM, "" ).trim();
            // The message returned here is logged later as step 3 of the startup listing.
            String license = lm.setLicenseKey( licenseKey, config.get( "application", "" ) );

            serverEnabled = config.get( ConfigProperty.useSetPageDevice.getKey(),
                    ConfigProperty.useSetPageDevice.getDefault() ).trim().equalsIgnoreCase( "true" );

            checkLicense = config.get( ConfigProperty.useImageCompression.getKey(),
                    ConfigProperty.useImageCompression.getDefault() ).trim().equalsIgnoreCase( "true" );

            // cacheType stays 0 unless the license's client limit is between 1 and 3. It is used
            // only for the "Cache type" log line.
            int cacheType = 0;
            int maxTasks = lm.getClientLimit();
            if( (maxTasks > 0) && (maxTasks < 4) ) {
                cacheType = getIntProperty( ConfigProperty.cacheType.getKey(),
                        Integer.parseInt( ConfigProperty.cacheType.getDefault() ) );
            }

            // check if the engine should use the locale set in the properties
            String useClientLocale = config.get( ConfigProperty.useClientLocale.getKey(),
                    ConfigProperty.useClientLocale.getDefault() ).trim();
            // Only "false", ignoring case, disables the locale; any other value, including an
            // empty one, enables it.
            localeEnabled =  !useClientLocale.equalsIgnoreCase( "false" );

            // Passes the flags to the inherited reserved-key handling so that "locale" and
            // "timezone" follow these settings.
            ReportParameters.setReservedKey("locale", localeEnabled);

            // check if the engine should use the timezone set in the properties
            String timezone = config.get( ConfigProperty.useClientTimezone.getKey(),
                    ConfigProperty.useClientTimezone.getDefault() ).trim();
            timezoneEnabled =  timezone.equalsIgnoreCase( "true" );

            ReportParameters.setReservedKey("timezone", timezoneEnabled);

            // log message:
            if( ReportHelper.hasLogStream() ) {
                // The whole environment listing is skipped when ReportHelper has no log stream.
                String productName = lm.getProductName();

                // 0.) Product name and version
                ReportHelper.info( "\n" + productName + " version:         "
                        + ReportEngine.getVersion() );

                // 1.) The License-Key-Type and Key:
                String licenseShort = licenseKey;
                // Keys longer than 23 characters are cut: a 30-character key logs its first 23
                // characters followed by "...".
                if( licenseShort.length() > 23 )
                    licenseShort = licenseShort.substring( 0, 23 ) + "...";
                ReportHelper.info( "\n" + productName + " license:         "
                        + lm.getLicenseDescription() + " - " + licenseShort + "\n" );

                // 1a.) The License for ...
                String whoHasLicense = lm.getLicenseeName();
                if( whoHasLicense != null && whoHasLicense.length() > 0 )
                    ReportHelper.info( "Licensee:                            "
                            + whoHasLicense + "\n" );

                // 2.) The License Key
                boolean isWebServer = false;
                try {
                    // If the check throws, isWebServer stays false.
                    isWebServer = lm.checkPdfcLicense( 0 );
                } catch( Throwable t ) {
                    // ignore
                }

                // Because !isWebServer appears twice, the key is logged when the license type is
                // not -1 and the check failed, feature 0 is missing, or the type is 2, 3, 7 or 15.
                if( lm.getLicenseType() != -1 &&
                        ( !isWebServer
                                || !lm.hasFeature( 0 )
                                || !isWebServer
                                || (lm.getLicenseType() == 3
                                        || lm.getLicenseType() == 2
                                        || lm.getLicenseType() == 7
                                        || lm.getLicenseType() == 15
                                )
                        ) ) {
                    logInfo( "License Key:                         " + licenseShort + "\n" );

                }

                // 3.) The message returned when setting the license key
                logInfo( license );

                // 4.) The number of processors available
                logInfo( "Number of processors available:      "
                        + lm.getCpuCount() );

                logInfo( "Operating system name:               "
                        + getSystemProperty( "os.name" )
                        + " " + getSystemProperty( "os.version" )
                        + " (" + getSystemProperty( "os.arch" ) + ")" );
                logInfo( "OS patch:                            "
                        + getSystemProperty( "sun.os.patch.level" ) );
                logInfo( "CPU:                                 "
                        + getSystemProperty( "sun.cpu.isalist" ) );
                logInfo( "Java Runtime Environment vendor:     "
                        + getSystemProperty( "java.vendor" ) );
                logInfo( "Java Runtime Environment version:    "
                        + getSystemProperty( "java.version" ) );
                logInfo( "Java Virtual Machine name:           "
                        + getSystemProperty( "java.vm.name" ) );
                logInfo( "Java Virtual Machine version:        "
                        + getSystemProperty( "java.vm.version" ) );
                logInfo( "Java Virtual Machine info:           "
                        + getSystemProperty( "java.vm.info" ) );
                logInfo( "Java class format version:           "
                        + getSystemProperty( "java.class.version" ) );
                if (Platform.isDotNet()) {
                    // for DotNet server
                    try {
                        // Reads the runtime version by reflection through
                        // cli.System.Environment.get_Version. Any failure prints a stack trace and
                        // skips only this line.
                        Class<?> clazz = Class.forName ("cli.System.Environment");
                        Method getProperty = clazz.getMethod ("get_Version");
                        Object version = getProperty.invoke (null);
                        logInfo( ".NET runtime version:                " + version );
                    }
                    catch (Exception e) {
                        ReportHelper.printStackTrace (e);
                    }
                }

                logInfo( "Java class path:                     "
                        + getSystemProperty( "java.class.path" ) );
                logInfo( "Java library path:                   "
                        + getSystemProperty( "java.library.path" ) );
                logInfo( "Java default temp dir:               "
                        + getSystemProperty( "java.io.tmpdir" ) );
                logInfo( "Java extension directory:            "
                        + getSystemProperty( "java.ext.dirs" ) );

                // Integer division to megabytes, so 2147483648 bytes logs as 2048 MB.
                long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
                logInfo( "Maximum memory:                      " + maxMemory + " MB" );

                logInfo( "File encoding:                       "
                        + getSystemProperty( "file.encoding" ) );
                logInfo( "AWT headless property:               "
                        + getSystemProperty( "java.awt.headless" ) );

                logInfo( "User's account name:                 "
                        + getSystemProperty( "user.name" ) );
                logInfo( "User's region:                       "
                        + getSystemProperty( "user.region" ) );
                logInfo( "User's timezone:                     "
                        + getSystemProperty( "user.timezone" ) );
                logInfo( "Default locale:                      " + Locale.getDefault().toString() );
                logInfo( "User's home directory:               "
                        + getSystemProperty( "user.home" ) );
                logInfo( "User's current working directory:    "
                        + getSystemProperty( "user.dir" ) );
                logInfo( "Current time:                        " + Calendar.getInstance().getTime() );
                try
                {
                    // Any failure while describing the configuration is swallowed, and the line is
                    // left out. The "user" scope also appends the user.name system property.
                    String environment = ConfigHub.getScopeName( config.getScope() );
                    StringBuilder environmentName = new StringBuilder();
                    environmentName.append( "Current configuration (scope/name):  " );
                    environmentName.append( ConfigHub.getScopeName( config.getScope() ) );
                    environmentName.append( "/" ).append( config.getName() );
                    if( environment.equalsIgnoreCase( "user" ) )
                    {
                        environmentName.append( " (User: " ).append( System.getProperty( "user.name" ) ).append( " )" );
                    }
                    ReportHelper.info( environmentName.toString() );
                }
                catch(Throwable e) {
                    // nothing
                }

                logInfo( "Cache type:                          " + cacheTypeName( cacheType ) + "\n" );
                if( ReportHelper.isDebug() ) {
                    // In debug mode, every global setting except password and license key is
                    // listed through logProperties.
                    logProperties( config.getProperties(), "global config" );
                }
            }

            // Adding and removing a throwaway hook throws IllegalStateException once JVM shutdown
            // has begun. This is turned into an Error so that initialize stops there.
            try { // check that we have shutdown hooks
                Thread nothing = new Thread();
                Runtime.getRuntime().addShutdownHook( nothing );
                Runtime.getRuntime().removeShutdownHook( nothing );
            } catch( java.lang.IllegalStateException e ) {
                throw new Error( "Init in shutdown thread", e );
            }

            ReportHelper.info( "If an error occurs while checking or Acme Reports hangs, then please read the Acme Reports FAQ at: "
                    + FAQ_URL + "/guidelines#how-do-i-deploy-acme-reports-into-a-servlet-engine-running-unix" );

            // test if we can initialize the graphics system
            Image image = null;

            try {
                // Creating a 1x1 transparent image tests the graphics system. A failure logs a
                // fatal message, but initialization continues.
                image = ImageUtils.createTransparentImage( 1, 1 );
            } catch( Throwable t ) {
                ReportHelper.printStackTrace(t);
            }
            if (image == null) {
                ReportHelper.fatal( "\nCan't initialize the graphical environment.  Please read the FAQ \"Can't initialize the graphical environment.\" at: " +
                        FAQ_URL + "/errors#can-t-initialize-the-graphical-environment" );
            }

            ReportHelper.info( "... done checking environment.\n" );
            // The old class loader listener and added URLs are dropped before the library
            // directory is added again.
            releaseLibraries();
            loadLibraries();

            // Plugin init
            try {
                // Descriptor
                PluginDescriptor desc = PluginDescriptor.createDescriptor( new com.inet.report.plugin.ReportPlugin(), ClassLoaderManager.getClassLoader() );
                // Manager
                PluginManager pm = PluginManager.getInstance();
                // PRE_INIT sets the plugin folder from the base locator and then calls init.
                // RESET, as left by shutdown2, calls init without changing the folder. Every other
                // state only logs in debug mode.
                switch( pm.getState() ) {
                    case PRE_INIT:
                        // find plugins folder
                        Resource locator = BaseLocator.resolveBaseLocator();
                        if( locator != null ) {
                            pm.setPluginDir( locator.resolve( "plugins" ) );
                        }
                        pm.init( 14, desc );
                        break;
                    case RESET:
                        pm.init( 14, desc );
                        break;
                    default:
                        if( ReportHelper.isDebug() ) {
                            ReportHelper.debug( "ServerPluginManager state: " + pm.getState() );
                            ReportHelper.debug( "ServerPluginManager available plugins: " + Arrays.toString( pm.getAllIds() ) );
                            ReportHelper.debug( "ServerPluginManager loaded plugins: " + Arrays.toString( pm.getActiveIds() ) );
                        }
                }
            }
            catch( Exception e ) {
                ReportHelper.printStackTrace( e );
            }

            try {
                useCache = config.get( ConfigProperty.fontAutoScaling.getKey(), "true"
                  ).trim().equalsIgnoreCase( "true" );
                logEnabled = config.get( ConfigProperty.compressedPdf.getKey(), "true"
                  ).trim().equalsIgnoreCase( "true" );
                // A missing compatibility level counts as 14; levels of 10 and above set
                // extendedLimit.
                int level = getIntProperty(ConfigProperty.compatibilityLevel.getKey(), 14);
                extendedLimit = level >= 10;

            } catch( Throwable t ) {
                ReportHelper.printStackTrace(t);
            }

            try {
                // Cleared first, so an empty languageResource or a failed bundle load leaves no
                // bundles, and getDefaultBundle returns null.
                resourceBundles = null;
                bundleName = config.get( ConfigProperty.languageResource.getKey() );
                if( bundleName != null && bundleName.length() > 0 ) {
                  ResourceBundle rb =
                      ResourceBundle.getBundle( bundleName, Locale.getDefault(), ClassLoaderManager.getClassLoader() );
                  resourceBundles = new HashMap();
                  resourceBundles.put( Locale.getDefault(), rb );
                }
            } catch( Throwable t ) {
                ReportHelper.printStackTrace(t);
            }

            int maxConnections = getIntProperty( ConfigProperty.maxConnections.getKey(),
                    Integer.parseInt( ConfigProperty.maxConnections.getDefault() ) );
            PoolManagerHolder.getInstance().setMaxConnections( maxConnections );

            int connectionTimeout = getIntProperty( ConfigProperty.connectionPoolTimeout.getKey(),
                    Integer.parseInt( ConfigProperty.connectionPoolTimeout.getDefault() ) );
            // stored in seconds
            PoolManagerHolder.getInstance().setIdleTimeout( connectionTimeout * 60 );

            // set the DB login timeout, used by the JDBC driver
            int loginTimeout = getIntProperty( ConfigProperty.loginTimeout.getKey(),
                    Integer.parseInt( ConfigProperty.loginTimeout.getDefault() ) );
            PoolManagerHolder.getInstance().setLoginTimeout( loginTimeout );

            // Concurrent Requests
            int reportPages = getIntProperty( ConfigProperty.maxActiveRequests.getKey(),
                    Integer.parseInt( ConfigProperty.maxActiveRequests.getDefault() ) );
            // Sets the number of render worker threads from maxActiveRequests.
            RenderThreadPool.INSTANCE.setWorkerCount( reportPages );

            // default setting for the debug mode
            debugFlag = config.get( ConfigProperty.debugMode.getKey(), ConfigProperty.debugMode.getDefault() ).equals( "true" );

            // get the default folder for the formula expander class
            defaultReportFolder = config.get( ConfigProperty.formulaExpanderClass.getKey());


            Statistics.print();

            // initialize the report reader
            try {
                // The reader thread is started only on Windows when framework version 2 is
                // present. An AccessControlException from these checks is ignored.
                if (OS.isWindows() && ReportXmlUtil.hasFrameworkVersion(2)) {
                    new Thread(new StartupReportReader(), "startup report reader").start();
                }
            } catch (AccessControlException e) {
                // ignore
            }

            // configure signing of PDF documents from the server configuration
            try {
                // configureDiagnostics installs or removes the PDF signing context; any failure is
                // printed and initialization goes on.
                configureDiagnostics(config);
            }
            catch( Throwable t )
            {
                ReportHelper.printStackTrace(t);
            }

            // Refreshes the log stream last, after the appenders and plugins above may have
            // changed it.
            ReportHelper.setLogStream( LogManager.getLogStream() ); // set the LogStream field
        }

    }

    /**
     * Names the codes 0 to 3 for the startup log. Any other value produces a message that contains
     * the code.
     */
    private static String cacheTypeName( int cacheType )
    {
        String str = "";
        switch( cacheType )
        {
        case 0:
            str = "Memory Cache";
            break;
        case 1:
            str = "Database Cache";
            break;
        case 2:
            str = "Harddisk Cache";
            break;
        case 3:
            str = "External Database Cache";
            break;
        default:
            str = "Not a valid cache type id: " + cacheType;
        }
        return str;
    }

    private static void registerConfigListener()
    {
        // Creates the font settings backed by ReportConfigProvider, installs them, and then calls
        // notifyChanged once with the hub instance.
        FontUtils.FontSettings settings = new ReportConfigProvider();
        FontUtils.setSettings( settings );
        settings.notifyChanged( ConfigHub.getInstance() );
    }

    /**
     * Sets the given license key on a new license manager and computes the license flags.
     *
     * @param licenseKey the license key to check
     */
    private static void checkLicense( String licenseKey )
    {
        // Uses a separate LicenseManager instance rather than the shared one from getInstance.
        LicenseManager licenseInfo = new LicenseManager();
        licenseInfo.setLicenseKey( licenseKey, config.get( "application", "" ) );

        // The flags end as 4096, or 4097 when checkPdfcLicense(0) returns true. An exception from
        // the check leaves 4096.
        licenseFlags = 4096;
        try
        {
            if( licenseInfo.checkPdfcLicense( 0 ) )
                licenseFlags++;
        }
        catch(Throwable t)
        {
            // ignore
        }

        // An odd value, which here means 4097, leads to the warning.
        if( licenseFlags % 2 != 0 )
        {
            ReportHelper.warn( "Unexpected error 10013" );
        }

    }

    /**
     * Gets the license bit flags describing the current product type.
     * @return the license bit flags describing the current product type
     */
    public static int getLicenseFlags() {
        // Returns 3 before the first initialize, and 4096 or 4097 afterwards.
        return licenseFlags;
    }

    /**
     * Logs the message as info and ignores any error.
     *
     * @param log the message
     */
    private static void logInfo( String log )
    {
        // Logging failures are swallowed so that the startup listing can never abort initialize.
        try
        {
            ReportHelper.info( log );
        }
        catch(Throwable t)
        {
            // ignore
        }
    }

    /**
     * Reads a system property.
     *
     * @param prop the property name
     * @return the value or "&lt;Unknown&gt;" if the property can not be read
     */
    private static String getSystemProperty( String prop )
    {
        try
        {
            // A property that is not set returns null and shows as "null" in the log. An
            // exception, such as one from a security manager, gives "<Unknown>" instead.
            return System.getProperty( prop );
        }
        catch (Throwable ex ) {
            return "<Unknown>";
        }
    }

    /**
     * release all addedUrls
     */
    private static void releaseLibraries() {
        // Removes the update listener from an updateable class loader and clears the listener and
        // URL list. In debug mode, the URLs added earlier are listed before the list is cleared.
        ClassLoader classLoader = ClassLoaderManager.getClassLoader();
        if (classLoader instanceof UpdateableClassLoader) {
            ((UpdateableClassLoader)classLoader).removeListener( ClassLoaderManager.updateListener);
        }
        ClassLoaderManager.updateListener = null;

        if (ReportHelper.isDebug() && ClassLoaderManager.addedUrls != null) {
            if (ClassLoaderManager.addedUrls.size() > 0) {
                ReportHelper.debug("libraries loaded by Acme Designer :");
            }
            for (int i = 0; i < ClassLoaderManager.addedUrls.size(); i++)
            {
                ReportHelper.debug("[UpdateableClassLoader] add " + ClassLoaderManager.addedUrls.get(i));
            }
        }

        ClassLoaderManager.addedUrls = null;
    }

    /**
     * Adds the library directories to the updateable class loader.
     */
    private static void loadLibraries() {
        // Does nothing unless the current class loader is an UpdateableClassLoader; otherwise it
        // adds the library path from ReportHelper.
        ClassLoader classLoader = ClassLoaderManager.getClassLoader();
        if (!(classLoader instanceof UpdateableClassLoader)) {
            return;
        }

        String libDir = ReportHelper.getLibraryPath();

        if (ReportHelper.isDebug()) {
            ReportHelper.debug("libraries loaded from the lib-directory/-ies " + libDir + " :");
        }

        ClassLoaderManager.addClassPath(libDir);
    }

    /**
     * Gets the int property
     *
     * @param key
     *            the int property key
     * @param defaultValue
     *            the value if the property is not set or invalid
     * @return the int value
     */
    @Deprecated
    public static int getIntProperty( String key , int defaultValue )
    {
        // Reads from the static config. A null or blank value returns the default, " 42 " returns
        // 42, and "4x" prints a stack trace and returns the default.
        try
        {
            String s = config.get( key );
            if( s == null )
            {
                return defaultValue;
            }
            s = s.trim();
            if( s.length() == 0 )
            {
                return defaultValue;
            }
            return Integer.parseInt( s );
        }
        catch( Throwable t )
        {
            ReportHelper.printStackTrace(t);
            return defaultValue;
        }
    }

    /**
     * Gets the long property
     *
     * @param key
     *            the long property key
     * @param defaultValue
     *            the value if the property is not set or invalid
     * @return the long value
     */
    @Deprecated
    static long getLongProperty( String key , long defaultValue )
    {
        // Same rules as getIntProperty, parsed with Long.parseLong.
        try
        {
            String s = config.get( key );
            if( s == null )
            {
                return defaultValue;
            }
            s = s.trim();
            if( s.length() == 0 )
            {
                return defaultValue;
            }
            return Long.parseLong( s );
        }
        catch( Throwable t )
        {
            ReportHelper.printStackTrace(t);
            return defaultValue;
        }
    }

    /**
     * Gets the boolean property
     *
     * @param key
     *            the boolean property key
     * @param defaultValue
     *            the value if the property is not set
     * @return the boolean value
     */
    @Deprecated
    public static boolean getBooleanProperty( String key , boolean defaultValue )
    {
        // Null or blank returns the default. Any other value goes through Boolean.valueOf, so
        // "yes" gives false, not the default.
        try
        {
            String s = config.get( key );
            if( s == null )
            {
                return defaultValue;
            }
            s = s.trim();
            if( s.length() == 0 )
            {
                return defaultValue;
            }
            return Boolean.valueOf( s ).booleanValue();
        }
        catch( Throwable t )
        {
            ReportHelper.printStackTrace(t);
            return defaultValue;
        }
    }

    /**
     * Falls back to String.valueOf when there is no message, so an exception without a message
     * yields its class name.
     */
    static String getErrorMessage( Throwable ex ) {
        String msg = ex.getMessage();
        if( msg == null ) {
            msg = String.valueOf( ex );
        }
        return msg;
    }

    /**
     * getDefaultBundle
     * @param locale the locale, or null for the default locale
     * @return a ResourceBundle
     */
    public static final ResourceBundle getDefaultBundle(Locale locale) {
        // Reads the field once, so the lookup and the insert in this call use the same map even if
        // initialize replaces the field meanwhile.
        HashMap bundles = resourceBundles;
        if( bundles == null ) {
            return null;
        }
        if( locale == null ) {
            locale = Locale.getDefault();
        }
        ResourceBundle bundle;
        synchronized( bundles ) {
            bundle = (ResourceBundle)bundles.get( locale );
        }

        try
        {
            if( bundle == null ) {
                // A locale not yet cached is loaded with the configured bundle name and stored. If
                // loading fails, the stack trace is printed and null is returned.
                bundle = ResourceBundle.getBundle( bundleName, locale, ClassLoaderManager.getClassLoader() );
                synchronized( bundles ) {
                    bundles.put( locale, bundle );
                }
            }
        }
        catch(Throwable t)
        {
            ReportHelper.printStackTrace(t);
        }
        return bundle;
    }

    /**
     * getBundleFor
     *
     * @param e
     *            e
     * @return a ResourceBundle
     */
    public static final ResourceBundle getBundleFor( ReportEngine2 e )
    {
        // A subreport uses its parent report, and its bundle follows the parent's locale.
        if( !e.isMainReport() ) {
            e = e.getParentReport2();
        }
        return resolveBundle( e, e.locale );
    }

    /**
     * getBundleFor
     *
     * @param engine
     *            the engine
     * @param locale
     *            the locale, or null for the locale of the report
     * @return a ResourceBundle
     */
    public static final ResourceBundle resolveBundle( ReportEngine2 engine, Locale locale )
    {
        // Redirects a subreport to its parent report; a null locale means the report's own locale.
        // Without a layout engine, the global bundle cache is used.
        if( !engine.isMainReport() ) {
            engine = engine.getParentReport2();
        }
        if( locale == null ) {
            locale = engine.locale;
        }
        ReportTranslations layoutEngine = engine.getLayoutEngine();
        return layoutEngine == null ?
                getDefaultBundle( locale ) : layoutEngine.getResourceBundle( locale );
    }

    /**
     * getBundleString
     * gets bundle string, or returns key if it could not be found
     * @return a String
     */
    public static final String getBundleString( ResourceBundle bundle, String key ) {
        String value;
        try {
            // A null key returns null, and a missing key returns the key itself. A null bundle
            // throws NullPointerException, which is not caught here.
            if( key == null )
              return null;
            value = bundle.getString( key );
        } catch( MissingResourceException mre ) {
            value = key;
        }
        return value;
    }

    /**
     * resolve information now and remove references
     *
     * @param engine
     *            the {@link ReportEngine2}
     */
    static void resolveFieldLinks( ReportEngine2 engine ) {
        // resolves the group and the reset group of the summaries from their group numbers
        for(int s = 0; s < engine.pictures.length; s++) {
            // Group numbers are 1-based and count only groups that have a field, and the counter
            // on the summary itself is decremented. With groups [A with field, B without, C with
            // field], groupNumber3 = 2 resolves to C and ends at 0, so a second call skips it.
            SummaryField summary = engine.pictures[s];
            if(summary != null) {
                // here the AreaPair has just the groupNumber, it is NOT resolved the first time
                if(summary.groupNumber3 > 0) {
                    for(int g = 0; g < engine.getGroups().length; g++) {
                        AreaPairRenderer aPair = engine.getGroups()[g];
                        if(aPair.getField() != null && --summary.groupNumber3 == 0) {
                            summary.setFormat(aPair);
                            break;
                        }
                    }
                }
                // here the AreaPair has just the groupNumber, it is NOT resolved the first time
                if(summary.resetGroupNumber > 0) {
                    for(int g = 0; g < engine.getGroups().length; g++) {
                        AreaPairRenderer aPair = engine.getGroups()[g];
                        if(aPair.getField() != null && --summary.resetGroupNumber == 0) {
                            summary.resetGroup = aPair;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the section's drill-down formula with a PropertyFormula named "drilldown", of
     * formulaType 3, that keeps the identifier as raw text and keeps the flags. Nothing changes
     * when the section has no drill-down formula.
     */
    static void addDrilldownField( SectionFormat section, ReportEngine engine )
    {
        // add the drill down formula as PropertyFormula
        if (section.getDrillDownFormula() == null) {
            return;
        }
        PropertyFormula pf = new PropertyFormula(engine.reportData);
        pf.setTextRaw(section.getDrillDownFormula().getIdentifier());
        pf.setFlags(section.getDrillDownFormula().getFlags());
        pf.name = "drilldown";
        pf.formulaType = 3;
        section.setDrillDownFormula(pf);

    }

    /**
     * Applies a chained XOR to the characters of the string, starting with 'E'.
     *
     * @param in
     *            Input String
     * @return Output String
     */
    static String xorTransform( String in )
    {
        // Each output character is 'E' XORed with all input characters up to and including that
        // position, so "A" (0x41) gives 0x04. The output has the same length as the input, and
        // null gives null.
        if( in == null ) {
            return null;
        }
        char[] out = new char[in.length()];
        // initialise
        char x = 'E';
        int i = 0;
        while( i < in.length() ) {
            x ^= in.charAt( i );
            out[i] = x;
            i++;
        }
        return new String( out );
    }

    /**
     * logProperties
     *
     * @param props a Properties
     * @param pname a String
     */
    static void logProperties( Properties props, String pname ) {
        ReportHelper.info( "Listing " + pname);
        List<String> list = new ArrayList<String>();

        for( Enumeration<?> eProps = props.propertyNames(); eProps
                .hasMoreElements(); ) {
            String id = (String)eProps.nextElement();
            // Password and license key entries are never listed.
            if( id.equals( "password" ) || id.equals( LicenseManager.LICENSE_KEY_PARAM ) ) {
                continue;
            }
            String val = props.getProperty( id );
            int pos = Math.min( id.length(), PADDING_LENGTH );
            list.add( id + PADDING.substring( pos ) + "::= " + val );
        }

        // the logging is reordered in a deterministic way according to the
        // property ID
        String[] keys = new String[list.size()];
        list.toArray( keys );
        // Sorting case-insensitively gives a stable order, independent of the hash order of
        // Properties.
        Arrays.sort( keys, String.CASE_INSENSITIVE_ORDER );
        for( String key : keys ) {
            ReportHelper.info( key );
        }
        ReportHelper.info( "End of listing " + pname );
    }

    /**
     * returns true if no pages are contains of the main or subreport
     */
    public static boolean hasNoPages( ReportEngine engine )
    {
        try
        {
            // For a subreport, the parent engine's state decides. If isSubreport or
            // getParentEngine throws, this engine's own state is used.
            if( engine.isSubreport() ) {
                return hasNoPages( engine.getParentEngine() );
            }
        }
        catch( ReportException2 e )
        {
            // ignore
        }
        return engine.getState() == 0;
    }

    /**
     * adjust the fields and parameter in the Properties for the new export formats
     *
     * @param props the {@link Properties}
     * @throws ReportException2 occurred.
     * @return true, if a viewer is to start
     */
    public static boolean applyExportFormat( Properties props ) throws ReportException2
    {
        // test lower-case properties
        String init = props.getProperty( "init", "" ).toLowerCase();
        // A leading dot is removed and written back, so ".pdf" becomes "pdf".
        if(init.startsWith(".")) {
            // remove type
            init = init.substring(1);
            props.put("init", init);
        }
        String format = init;
        // A non-empty init sets export_fmt and sets cmd to "rfsh" when virtual generation is
        // enabled, or to the format otherwise. Without init, export_fmt is used as it stands.
        if( format.length() != 0 ) {
            props.put( "export_fmt", format );
            if (CacheSettings.isVirtualGenerationEnabled()) {
                props.put("cmd", "rfsh");
            } else {
                props.put("cmd", init);
            }
        } else {
            format = props.getProperty( "export_fmt", "" );
        }
        format = format.toLowerCase();
        // Formats are matched by prefix in this order, so "htm" also covers "html" and "htm.zip",
        // and "xls" covers any longer name that begins with it.
        if( format.startsWith( "ps" ) ) { // sets content type
            props.put( "content", "application/ps" );
        } else if( format.startsWith( "pdf" ) ) {
            props.put( "content", "application/pdf" );
        } else if( format.startsWith( "rtf" ) ) {
            props.put( "content", "application/msword" );
        } else if( format.startsWith( "xls" ) ) {
            props.put( "content", "application/vnd.ms-excel" );
        } else if( format.startsWith( "xml" ) ) {
            props.put( "content", "text/xml; charset=UTF-8" );
        } else if( format.startsWith( "txt" ) ) {
            String encoding = props.getProperty( "encoding", "" );
            props.put(
                    "content",
                    ( encoding.length() == 0 ? "text/plain" : "text/plain; charset="
                            + encoding ) );
        } else if( format.startsWith( "csv" ) ) {
            props.put( "content", "text/x-comma-separated-values" );
        } else if( format.startsWith( "svg" ) ) {
            props.put( "content", "image/svg+xml" );
        } else if( format.startsWith( "data" ) ) {
            props.put( "content", "text/x-comma-separated-values" );
        } else if( format.startsWith( "jra" ) ) {
            props.put( "content", "application/jra" );
        } else if( format.startsWith( "jar" ) ) {
            props.put( "content", "application/java-archive" );
        } else if( format.startsWith( "png" ) ) {
            props.put( "content", "image/png" );
        } else if( format.startsWith( "gif" ) ) {
            props.put( "content", "image/gif" );
        } else if( format.startsWith( "jpg" ) ) {
            props.put( "content", "image/jpeg" );
        } else if( format.startsWith( "jpeg" ) ) {
            props.put( "content", "image/jpeg" );
        } else if( format.startsWith( "bmp" ) ) {
            props.put( "content", "image/bmp" );
        } else if( format.startsWith( "htm" ) ) {
            // If cmd was not set explicitly, force it now on the first viewing call!
            String page = props.getProperty( "page", "" );
            if( init.length() > 0 && page.length() == 0 ) {
                props.put( "cmd", init );
            }

            if( page.endsWith( ".png" ) ) {
                props.put( "content", "image/png" );
            } else if( format.startsWith( "htm.zip" ) ) { // starts with
                props.put( "content", "application/zip" );
            } else {
                String p = props.getProperty( "page" );
                String c = "text/html; charset=UTF-8";
                if( p != null ) {
                    if( p.endsWith( ".js" ) ) {
                        c = "application/javascript";
                    } else if( p.endsWith( ".png" ) ) {
                        c = "image/png";
                    }

                }

                props.put( "content", c );
            }
        } else if( format.startsWith( "ods" ) ) {
            props.put( "content", "application/vnd.oasis.opendocument.spreadsheet" );
        } else // always make valid format
        {
            // Unknown formats: with viewer "java2", an empty format becomes "java", and "font" or
            // "java" is accepted. Any other format, or any other viewer, throws.
            props.put( "content", "application/crystalclear" );
            String viewer = props.getProperty( "viewer", "" );
            if( viewer.length() > 0 ) {
                if( viewer.equals( "java2" ) ) { // not java
                    if( format.length() == 0 ) {
                        props.put( "export_fmt", "java" );
                    } else if( format.equals( "font" ) || format.equals( "java" ) ) {
                        // ok
                    } else {
                        throw ReportExceptions.create(ErrorCode.Unknown_export_format, format );
                    }
                    return true;
                }
                throw ReportExceptions.create(ErrorCode.Unknown_viewer_format, viewer );
            } else { // no viewer
                // Without a viewer, "java" returns false, which means no viewer is started.
                if( format.equals( "java" ) ) {
                    return false;
                }
                if( format.length() == 0 ) {
                    // An empty format takes the configured default and repeats the whole mapping
                    // with it.
                    props.put( "export_fmt", defaultExportFormat.get() );
                    return applyExportFormat( props );
                }
                throw ReportExceptions.create(ErrorCode.Unknown_export_format, format );
            }
        }
        return true;
    }

    /**
     * Checks whether the container holds an element of the given class, searching nested containers too.
     *
     * @param container the section container
     * @param clazz the class of the element to find
     * @param first stop after the first found element
     * @return true, if such an element was found
     */
    public static boolean containsElement( SectionContainer container, Class clazz, boolean first )
    {
        // Passing first = true lets the search return at the first match it reaches.
        return findElements( container, clazz, first ).size() > 0;
    }

    /**
     * collect all elements of exactly the given class
     *
     * @param container the container to search in
     * @param clazz the class of the element
     * @param single if true return the single element
     * @return the list elements, if no element is found the list is empty. The list is
     *         never null.
     */
    public static ArrayList findElements( SectionContainer container, Class clazz, boolean single )
    {
        // Matches use getClass() ==, so subclasses of clazz are not found. A null container gives
        // an empty list.
        ArrayList<SectionItem> list = new ArrayList<SectionItem>();
        if( container != null )
        {
            collectElements( list, container, clazz, single );
        }
        return list;
    }

    /**
     * Walks the tree depth-first, testing each child before searching inside it. With single set,
     * a match returns from the current level only, and the calling level's loop goes on.
     */
    private static void collectElements( ArrayList list, SectionContainer container, Class clazz, boolean single )
    {
        SectionItem[] children = container.getChildren();
        for( int i = 0; i < children.length ; i++ )
        {
            if( children[i].getClass() == clazz )
            {
                list.add( children[i] );
                if( single )
                {
                    return;
                }
            }
            if( children[i] instanceof SectionContainer )
            {
                collectElements( list, (SectionContainer)children[i], clazz, single );
            }
        }
    }

    static Properties mergeProperties( Properties parent, Properties overwrite )
    {
        // Returns a new object and leaves both inputs unchanged. On a shared key, the overwrite
        // value replaces the parent's. keys() lists only entries stored directly in each object.
        Properties props = new Properties();
        for (Enumeration<?> e = parent.keys(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            props.put( key, parent.getProperty( key ) );
        }
        for( Enumeration<?> e = overwrite.keys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            props.put( key, overwrite.getProperty( key ) );
        }
        return props;
    }

    /**
     * @return the debugFlag
     */
    static boolean isDebugFlag()
    {
        return debugFlag;
    }

    /**
     * Checks if Native Fonts feature is enabled.
     * @return true if it is enabled
     */
    public static boolean isFeatureEnabled()
    {
        // Reads the configuration value on every call instead of caching it.
        return featureEnabled.get();
    }

    /**
     * @return the checkLicense
     */
    public static boolean isCheckLicense()
    {
        return checkLicense;
    }

    /**
     * @return the serverEnabled
     */
    public static boolean isServerEnabled()
    {
        return serverEnabled;
    }

    /**
     * @return true if the current config and the config owned by this class are still the same
     */
    private static boolean isCurrentConfig()
    {
        // Compares by identity, so a new but equal configuration object counts as a change and
        // makes initialize run again.
        Configuration confHub = ConfigHub.getInstance().getConfiguration();
        if(confHub != config)
        {
            return false;
        }
        return true;
    }

    /**
     * Set is main is shutting down
     *
     * @param shuttingDown true if main is shutting down
     */
    static void setShuttingDown( boolean shuttingDown )
    {
        ReportEnvironment.shuttingDown = shuttingDown;
    }

    /**
     * @return localeEnabled
     */
    public static boolean isLocaleEnabled()
    {
        return localeEnabled;
    }

    /**
     * @return useCache
     */
    public static boolean isUseCache()
    {
        return useCache;
    }


    /**
     * @return logEnabled
     */
    public static boolean isLogEnabled()
    {
        return logEnabled;
    }

    /**
     * @return the default folder for formula expander class
     */
    public static String getDefaultReportFolder()
    {
        return defaultReportFolder;
    }

    /**
     * @return the legacyMode
     */
    public static boolean isLegacyMode()
    {
        return legacyMode;
    }

    /**
     * @return the major java version loaded
     */
    public static double getJavaVersion()
    {
        return javaVersion;
    }

    public static void resolveReportUrl(Properties props) {
        String report = props.getProperty("report");
        if (report == null) {
            return;
        }
        Object object;
        // The cache is read and written in separate synchronized blocks, so two threads may
        // resolve the same report, and the later put wins.
        synchronized( reportUrlCache ) {
            object = reportUrlCache.get( report );
        }
        if( object == null ) {
            // On a cache miss, findReportUrl gets the http_server_port property as its second
            // argument.
            object = findReportUrl( report, props.getProperty("http_server_port") );
        }
        if( object == null ) {
            // An unresolved report leaves the property unchanged and is not cached, so it is tried
            // again on every request.
            return;
        }
        if (ReportHelper.isDebug()) {
            ReportHelper.debug("Found report URL " + report + " maps to:" + object);
        }
        synchronized( reportUrlCache ) {
            reportUrlCache.put( report, object );
        }
        // The "report" property is replaced by the resolved URL's string form.
        props.put("report", object.toString());
    }

    static URL findReportUrl( String report, String port ) {
        URL url = ReportXmlUtil.resolveUrl( null, report );
        if( url != null ) {
            return url;
        } else {
            int colonIdx = report.indexOf( ':' );
            String protocol = null;
            String file = null;
            if( colonIdx > 1 ) {
                protocol = report.substring( 0, colonIdx + 1 );
                file = report.substring( colonIdx + 1 );
                // With a scheme, a second attempt uses the raw-path form of the part after the
                // scheme, but only if that form differs from the original.
                String encodedFile = UrlUtils.toRawPath( file );
                if( !encodedFile.equals( file ) ) {
                    url = ReportXmlUtil.resolveUrl( null, protocol + encodedFile );
                    if( url != null ) {
                        return url;
                    }
                }
                encodedFile = UrlUtils.toRawPath( file );
                if( !encodedFile.equals( file ) ) {
                    url = ReportXmlUtil.resolveUrl( null, protocol + encodedFile );
                    if( url != null ) {
                        return url;
                    }
                }
            } else {
                // Without a scheme, the report is tried against "repo:/", then "file:", then with
                // the port as first argument, and then in raw-path form.
                url = ReportXmlUtil.resolveUrl( "repo:/", report );
                if( url != null ) {
                    return url;
                }
                url = ReportXmlUtil.resolveUrl( "file:", report );
                if( url != null ) {
                    return url;
                }

                url = ReportXmlUtil.resolveUrl( port, report );
                if( url != null ) {
                    return url;
                } else {
                    String encodedFile = UrlUtils.toRawPath( report );
                    if( !report.equals( encodedFile ) ) {
                        url = ReportXmlUtil.resolveUrl( port, encodedFile );
                        if( url != null ) {
                            return url;
                        }
                    }
                    encodedFile = UrlUtils.toRawPath( report );
                    if( !report.equals( encodedFile ) ) {
                        url = ReportXmlUtil.resolveUrl( port, encodedFile );
                        if( url != null ) {
                            return url;
                        }
                    }
                }

            }
            String relativeFile = report;
            if( relativeFile.startsWith( "file:" ) ) {
                relativeFile = relativeFile.substring( 5 );
            }
            // Last fallback: relative to user.dir, after removing one leading "file:". With
            // user.dir "/srv", "reports/a.rpt" becomes "file:/srv/reports/a.rpt".
            relativeFile = "file:" + System.getProperty( "user.dir" ) + '/' + relativeFile;
            return ReportXmlUtil.resolveUrl( null, relativeFile );
        }
    }

    static String checkPrintingFormula( PropertyFormula pf, String marker ) {
        // Starts at 2, so a formula whose getEvalDepth throws is reported with the same message as
        // a depth of 2.
        int evalDepth = 2;
        try {
            evalDepth = pf.getEvalDepth();
        } catch( ReportException2 e ) {
            // keep the default
        }
        if( evalDepth == 2 ) {
            return "A 'while printing' formula '" + pf.getName() + "' can not be used in " + marker;
        }
        return null;
    }


    private static void configureDiagnostics( Configuration diag ) {
        // Only the exact value "true" enables signing. It installs a new SignerProvider when there
        // is no context or the current one is a SignerProvider, so the provider is rebuilt from
        // the current configuration.
        String key = diag.get( ConfigProperty.signPdfEnabled.getKey() );
        SignerProvider2 woc = ReportFactory.getContext();
        if("true".equals(key)) {
            if(woc == null || woc instanceof SignerProvider) {
                ReportFactory.setContext( new SignerProvider(diag));
            }
        } else {
            // When signing is disabled, only a SignerProvider context is removed, and a context of
            // any other type is left in place.
            if(woc instanceof SignerProvider) {
                ReportFactory.setContext( (SignerProvider2)null);
            }
        }
    }

    /**
     * @return the extendedLimit
     */
    public static boolean isExtendedLimit()
    {
        return extendedLimit;
    }

    /**
     * @return the timezoneEnabled
     */
    public static boolean isTimezoneEnabled()
    {
        return timezoneEnabled;
    }

    /**
     * Checks the {@link ReportField} for inconsistency.
     *
     * @param field the field to check
     * @return the {@link ValidationResult}
     */
    static ValidationResult toValidationState( ReportField field )
    {
        // A Stateful field's ERROR becomes DEPENDING_ERROR with the same data, and DEPENDING_ERROR
        // is returned unchanged. Any other state goes on to the checks below.
        if (field instanceof Stateful) {
            ValidationResult state = ((Stateful)field).getState();
            ValidationResult.ValidationState validationState = state.getState();
            switch( validationState ) {
                case ERROR:
                    return new ValidationResult( ValidationResult.ValidationState.DEPENDING_ERROR, state.getData() );
                case DEPENDING_ERROR:
                    return state;
                default:
                    break;
            }
        }

        // Type 13 fields are cast to PropertyFormula. An eval depth of 2 gives a WARNING, and a
        // failure to get the depth gives an ERROR that carries the exception.
        if (field.getType() == 13) {
            try {
                if( ( (PropertyFormula)field ).getEvalDepth() == 2 ) {
                    return new ValidationResult( ValidationResult.ValidationState.WARNING, Messages.getMsg( ErrorCode.UnsupportedWhilePrinting.name(), field.getName() ) );
                }
            } catch( ReportException2 e ) {
                return new ValidationResult( ValidationResult.ValidationState.ERROR, e );
            }
        }
        return new ValidationResult( ValidationResult.ValidationState.VALID, null );
    }

    /**
     * draws the element into the Graphics2D
     * @param element {@link JFreeChartElement} to draw
     * @param g2d where to draw
     * @throws ReportException2 possible exception
     */
    public static void drawElement( JFreeChartElement element, Graphics2D g2d ) throws ReportException2
    {
        // Delegates to the element's own draw method; any ReportException2 reaches the caller.
        element.draw( g2d );
    }


}
