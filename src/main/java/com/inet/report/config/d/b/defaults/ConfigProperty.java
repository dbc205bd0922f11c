package com.inet.report.config.d.b.defaults;

import java.io.Serializable;
import java.util.HashMap;

/**
 * ConfigProperty defines a configuration parameter that can be set by the backend or a server configuration<br>
 * page. Each parameter needs an instance of the class.
 */
public class ConfigProperty implements Serializable {

  /**
   * Must stay declared above every constant. Static fields initialize in textual order, so a
   * constant built before this map exists would hit null in register(). Keys are unique here, and
   * every access synchronizes on this map.
   */
  private static final HashMap<String, ConfigProperty> registry = new HashMap<String, ConfigProperty>();

  /**
   * The maximal number of characters in a property key.
   */
  public static final int MAX_KEY_LENGTH = 80;

  // ***********************************************************************************************************
  // Root
  // ***********************************************************************************************************

  /**
   * The license key.
   */
  public static final ConfigProperty licenseKey                    = new ConfigProperty( "licensekey", "", String.class );
  
  /**
   * A property for enabling or disabling the remoteif config module
   */
  public static final ConfigProperty remoteInterfaceEnabled        = new ConfigProperty( "remoteInterface.enabled", "false", Boolean.class );

  /**
   * A property for the default start page for the web application
   */
  public static final ConfigProperty startpageLocation             = new ConfigProperty( "startpage.location", "", String.class );

  /**
   * These imprint settings are String typed with an empty default. Like every property built with
   * the three-argument constructor, they are registered when the class loads.
   */
  public static final ConfigProperty imprintLogoUrl                = new ConfigProperty( "imprint.logo.url", "", String.class );
  public static final ConfigProperty imprintContentUrl             = new ConfigProperty( "imprint.content.url", "", String.class );
  public static final ConfigProperty imprintContentLinkText        = new ConfigProperty( "imprint.content.linktext", "", String.class );

  /**
   * The connection type.
   */
  public static final ConfigProperty listenerConnectionType        = new ConfigProperty( "listener.connectiontype", "plain", String.class );

  /**
   * The listener port for usual connection.
   */
  public static final ConfigProperty listenerPort                  = new ConfigProperty( "listener.port", "9000", Integer.class );

  /**
   * The listener port for SSL connection.
   */
  public static final ConfigProperty listenerSslPort               = new ConfigProperty( "listener.ssl.port", "9443", Integer.class );

  /**
   * The PEM formated SSL server certificate.
   */
  public static final ConfigProperty listenerSslCertificate        = new ConfigProperty( "listener.ssl.certificate", "", String.class );

  /**
   * The PEM formated SSL server private key.
   */
  public static final ConfigProperty listenerSslPrivateKey         = new ConfigProperty( "listener.ssl.privatekey", "", String.class );

  /**
   * The maximum number of concurrent requests.
   */
  public static final ConfigProperty maxConcurrentRequests         = new ConfigProperty( "MaxConcurrentRequests", "500", Integer.class );

  /**
   * The maximum number of concurrent requests per client.
   */
  public static final ConfigProperty maxActiveRequests             = new ConfigProperty( "MaxActiveRequests", "5", Integer.class );

  /**
   * The maximum number of concurrent requests for http protocoll.
   */
  public static final ConfigProperty maxHttpRequests               = new ConfigProperty( "MaxHttpRequests", "250", Integer.class );

  /**
   * The maximum number of concurrent connections per client and database.
   */
  public static final ConfigProperty maxConnections                = new ConfigProperty( "MaxConnections", "5", Integer.class );

  /**
   * A timeout in seconds for getting a database connection from the connection pool, when all available connections
   * are in use.
   */
  public static final ConfigProperty connectionPoolTimeout         = new ConfigProperty( "ConnectionPoolTimeout", "10", Integer.class );

  /**
   * A value that determines the maximum time in seconds that the driver will wait while attempting to connect to a
   * database once the Driver has been identified.
   */
  public static final ConfigProperty loginTimeout                  = new ConfigProperty( "LoginTimeout", "30", Integer.class );

  /**
   * The timeout, in seconds, that makes the driver time out an SQL query. A value of 0 means that the driver will
   * wait indefinitely.
   */
  public static final ConfigProperty queryTimeout                  = new ConfigProperty( "QueryTimeout", "300", Integer.class );

  /**
   * A flag to enable or disable the meta data cache.
   */
  public static final ConfigProperty metaDataCacheEnabled          = new ConfigProperty( "metaDataCache.enabled", "false", Boolean.class );

  /**
   * The timeout in minutes for the database meta data cache.
   */
  public static final ConfigProperty metaDataCacheTimeout          = new ConfigProperty( "metaDataCache.timeout", "10", Integer.class );

  /**
   * The last page of a report to handle at the background data load.
   */
  public static final ConfigProperty stopAfterPage                 = new ConfigProperty( "stopAfterPage", "0", Integer.class );

  /**
   * Strict limitation for the retrieved rows count.
   */
  public static final ConfigProperty rowLimit                      = new ConfigProperty( "rowLimit", "0", Integer.class );

  /**
   * The cell limit in a crosstab.
   */
  public static final ConfigProperty crosstabCellLimit             = new ConfigProperty( "crosstabCellLimit", "0", Integer.class );

  /**
   * The directory, which contains additional libraries, viewer plugins or JDBC drivers.
   */
  public static final ConfigProperty libDirectory                  = new ConfigProperty( "libDirectory", "", String.class );

  /**
   * The formula expander class.
   */
  public static final ConfigProperty formulaExpanderClass          = new ConfigProperty( "formulaExpanderClass", "", String.class );

  /**
   * A property for the custom changes of properties
   */
  public static final ConfigProperty propertyChecker               = new ConfigProperty( "PropertyChecker", "", String.class );

  /**
   * A property for the custom handling of requests
   */
  @Deprecated
  public static final ConfigProperty requestHandler                = new ConfigProperty( "requesthandler", "", String.class );

  /**
   * Servlet filters that should be started before or after a servlet processes the request and response.
   */
  public static final ConfigProperty servletFilter                 = new ConfigProperty( "servlet.filter", "", String.class );

  /**
   * Registry lookup is case-sensitive, so "LanguageResource" and "languageresource" would be two
   * separate properties. The keys in this class mix both spellings, so a new key must keep the
   * exact case of its readers.
   */
  public static final ConfigProperty languageResource              = new ConfigProperty( "LanguageResource", "", String.class );

  /**
   * Whether to use default collation stored within report or collation specified in this config.
   */
  public static final ConfigProperty collationDefaultCollation     = new ConfigProperty( "collation.defaultCollation", "true", Boolean.class );

  /**
   * Locale of collation to activate.
   */
  public static final ConfigProperty collationLocale               = new ConfigProperty( "collation.locale", "en_US", String.class );

  /**
   * Strength of collation to activate.
   */
  public static final ConfigProperty collationStrength             = new ConfigProperty( "collation.strength", "PRIMARY", String.class );

  /**
   * Whether to print debug messages calling database driver.
   */
  public static final ConfigProperty logDriver                     = new ConfigProperty( "log.driver", "false", Boolean.class );

  /**
   * Whether to write report processing messages to the log file.
   */
  public static final ConfigProperty logEngine                     = new ConfigProperty( "log.engine", "true", Boolean.class );

  /**
   * Whether to print report processing messages to STDERR.
   */
  @Deprecated
  public static final ConfigProperty logServer                     = new ConfigProperty( "log.server", "false", Boolean.class );

  /**
   * Logging level for logging report processing messages.<br>
   */

  @Deprecated
  public static final ConfigProperty logLevel                      = new ConfigProperty( "log.level", "1", Integer.class );

  /**
   * The default is a JSON object keyed by module name. "Reporting" matches an entry of
   * ModuleNames.moduleNames. Like every default, it is kept as a plain string.
   */
  public static final ConfigProperty logLevels                     = new ConfigProperty( "log.levels", "{\"Reporting\":1}", DefaultValueMap.class );

  /**
   * Where to write log file.
   */
  public static final ConfigProperty logFile                       = new ConfigProperty( "log.file", "", String.class );

  /**
   * DateFormat for log file.
   */
  public static final ConfigProperty logDateFormat                 = new ConfigProperty( "log.dateformat", "M/d H:mm:ss", String.class );

  /**
   * Maximum Log-File Size in megabyte.
   */
  public static final ConfigProperty logMaxSize                    = new ConfigProperty( "log.maxsize", "100", Integer.class );

  /**
   * Maximum number of log-files.
   */
  public static final ConfigProperty logMaxNumber                  = new ConfigProperty( "log.maxnumber", "10", Integer.class );

  /**
   * Whether log data flow during report processing. This makes log file huge!
   */
  public static final ConfigProperty logData                       = new ConfigProperty( "logData", "false", Boolean.class );

  /**
   * Whether the report viewer runs in debug mode.
   */
  public static final ConfigProperty debugMode                     = new ConfigProperty( "debugMode", "false", Boolean.class );

  /**
   * If running on UNIX, where to write the core file.
   */
  public static final ConfigProperty coreFile                      = new ConfigProperty( "coreFile", "", String.class );

  /**
   * The cache type as an integer.
   */
  public static final ConfigProperty cacheType                     = new ConfigProperty( "cache.type", "2", Integer.class );

  // ************************************************************************************************************
  // Default Content
  // ************************************************************************************************************
  // settings for cache management
  // general cache settings
  /**
   * Time span in days after that cached elements will be removed.
   */
  public static final ConfigProperty engineCacheTimeout            = new ConfigProperty( "EngineCacheTimeout", "15", Integer.class );

  /**
   * Force to reload each requested report.
   */
  public static final ConfigProperty reloadOnNewRequest            = new ConfigProperty( "ReloadOnNewRequest", "false", Boolean.class );

  /**
   * If true, then cache entities of the request will be removed, after this request is done.
   */
  public static final ConfigProperty cacheClearOnRequest           = new ConfigProperty( "cache.clearOnRequest", "false", Boolean.class );

  // db cache manager settings
  public static final ConfigProperty cacheDbUrl                    = new ConfigProperty( "cache.db.url", "", String.class );
  public static final ConfigProperty cacheDbUsername               = new ConfigProperty( "cache.db.username", "", String.class );
  public static final ConfigProperty cacheDbPassword               = new ConfigProperty( "cache.db.password", "", String.class );
  public static final ConfigProperty cacheDbDriverClass            = new ConfigProperty( "cache.db.driverclass", "", String.class );
  // hd cache manager settings
  public static final ConfigProperty cacheHdRootDirectory          = new ConfigProperty( "cache.hd.root_directory", "", String.class );
  public static final ConfigProperty cacheHdSubDirectory           = new ConfigProperty( "cache.hd.sub_directory", "0", Integer.class );

  // rowsource cache manager settings
  /**
   * Is the RowSourceCache enabled
   */
  public static final ConfigProperty rowSourceCacheEnabled         = new ConfigProperty( "rowSourceCache.enabled", "true", Boolean.class );

  /**
   * Number of heap cache elements
   */
  public static final ConfigProperty rowSourceCacheHeapSize        = new ConfigProperty( "rowSourceCache.heapsize", "20", Integer.class );

  /**
   * Number of disk cache elements
   */
  public static final ConfigProperty rowSourceCacheDiskSize        = new ConfigProperty( "rowSourceCache.disksize", "200", Integer.class );

  /**
   * Time to live for elements in the cache
   */
  public static final ConfigProperty rowSourceCacheTimeToLive      = new ConfigProperty( "rowSourceCache.timetolive", "1800", Integer.class );

  /**
   * Time to idle for elements in the cache
   */
  public static final ConfigProperty rowSourceCacheTimeToIdle      = new ConfigProperty( "rowSourceCache.timetoidle", "600", Integer.class );

  /**
   * A list of font locations, separated by semicolons.
   */
  public static final ConfigProperty fontPath                      = new ConfigProperty( "FontPath", "", String.class );

  /**
   * The UseNativeFonts flag determines if the JVM should load the TrueType fonts into memory. A value of TRUE prevents
   * the fonts from loading into memory.
   */
  public static final ConfigProperty useNativeFonts                = new ConfigProperty( "UseNativeFonts", "true", Boolean.class );

  /**
   * To close the visual difference in font rendering between the rendering system of Acrobat Reader and the java font
   * rendering system.
   */
  public static final ConfigProperty fontAutoScaling               = new ConfigProperty( "FontAutoScaling", "true", Boolean.class );

  /**
   * Automatic compression of font info to reduce the data amount send to client
   */
  public static final ConfigProperty compressFontViewer            = new ConfigProperty( "compress.font.viewer", "false", Boolean.class );

  // ************************************************************************************************************
  // Dynamic Content
  // ************************************************************************************************************
  /**
   * The default orientation for sizing an exported document
   */
  public static final ConfigProperty defaultOrientation            = new ConfigProperty( "default_Orientation", "1", Integer.class );

  /**
   * The default papersize for sizing an exported document, changed by {@link #setCountry(String)}
   */
  public static final ConfigProperty defaultPaperSize              = new ConfigProperty( "default_PaperSize", "0", Integer.class );

  /**
   * If the flag is set to TRUE a report should be executed without a stylefile
   */
  public static final ConfigProperty onErrorExecuteSqlWithoutSf    = new ConfigProperty( "OnError_ExecuteSQL_WithoutSF", "true", Boolean.class );

  /**
   * if true use the client locale, for formatting of dates
   */
  public static final ConfigProperty useClientLocale               = new ConfigProperty( "useClientLocale", "true", Boolean.class );

  /**
   * if true use the client time zone
   */
  public static final ConfigProperty useClientTimezone             = new ConfigProperty( "useClientTimezone", "false", Boolean.class );

  /**
   * Whether the group tree is shown
   */
  public static final ConfigProperty hasGroupTree                  = new ConfigProperty( "hasGroupTree", "true", Boolean.class );

  /**
   * Is the usage of Report with unknown datasources allowed
   */
  public static final ConfigProperty permissionAllowUnknownDataSource = new ConfigProperty( "permission.allowunknowndatasource", "true", Boolean.class );

  /**
   * The initial value if a parameter has not a restricted list of valid values and has not default value.
   */
  public static final ConfigProperty promptBehavior                = new ConfigProperty( "PromptBehavior", "VALUES_MUST_BE_EXPLICITLY_SET", String.class );

  /**
   * The default string equals Integer.MAX_VALUE, the largest value that still fits the declared
   * Integer type.
   */
  public static final ConfigProperty compatibilityLevel            = new ConfigProperty( "compatibilityLevel", "2147483647", Integer.class );

  public static final ConfigProperty tolerateErrors                = new ConfigProperty( "TolerateErrors", "true", Boolean.class );

  public static final ConfigProperty maximumErrors                 = new ConfigProperty( "MaximumErrors", "0", Integer.class );

  public static final ConfigProperty defaultRenderingFormat        = new ConfigProperty( "default.rendering.format", "htm", String.class );

  public static final ConfigProperty supportEmail                  = new ConfigProperty( "support.email", "support@reporting.example", String.class );

  // ************************************************************************************************************
  // Dynamic Content PDF
  // ************************************************************************************************************
  /**
   * Encoding of asian fonts in PDF.
   */
  public static final ConfigProperty pdfAsianFontEncoding          = new ConfigProperty( "PdfAsianFontEncoding", "932", Integer.class );

  /**
   * Use the default fonts for Windows and Linux for PDF export.
   */
  public static final ConfigProperty mapToAdobeFonts               = new ConfigProperty( "mapToAdobeFonts", "true", Boolean.class );

  /**
   * If the flag is set to TRUE a fallback font is used for characters that are not in the used font
   */
  public static final ConfigProperty pdfReplaceMissingChar         = new ConfigProperty( "pdf.replacemissingchar", "false", Boolean.class );

  /**
   * If the flag is set to TRUE a compression of the PDF document is done.
   */
  public static final ConfigProperty compressedPdf                 = new ConfigProperty( "CompressedPDF", "true", Boolean.class );

  /**
   * If true, the exported PDF files are signed
   */
  public static final ConfigProperty signPdfEnabled                = new ConfigProperty( "sign.pdf.enabled", "false", Boolean.class );

  /**
   * Keystore type
   */
  public static final ConfigProperty signKeystoreType              = new ConfigProperty( "sign.keystore.type", "JKS", String.class );

  /**
   * Keystore file path
   */
  public static final ConfigProperty signKeystoreFile              = new ConfigProperty( "sign.keystore.file", "", String.class );

  /**
   * Keystore password
   */
  public static final ConfigProperty signKeystorePassword          = new ConfigProperty( "sign.keystore.password", "", String.class );

  /**
   * Key name
   */
  public static final ConfigProperty signKeyName                   = new ConfigProperty( "sign.key.name", "", String.class );

  /**
   * Key password
   */
  public static final ConfigProperty signKeyPassword               = new ConfigProperty( "sign.key.password", "", String.class );

  /**
   * if the flag is set to TRUE the pdf Document is tagged
   */
  public static final ConfigProperty pdfTagged                     = new ConfigProperty( "pdf.tagged", "", Boolean.class );

  // ************************************************************************************************************
  // Dynamic Content PS
  // ************************************************************************************************************

  /**
   * If false use ghostscript PageSize setting. This has only an effect on PS and EPS exports.
   */
  public static final ConfigProperty useSetPageDevice              = new ConfigProperty( "UseSetPageDevice", "false", Boolean.class );

  /**
   * If true use image compression for PostScript files.
   */
  public static final ConfigProperty useImageCompression           = new ConfigProperty( "UseImageCompression", "false", Boolean.class );

  /**
   * Mapping serif to other font on PostSctript export
   */
  public static final ConfigProperty fontMappingPsSerif            = new ConfigProperty( "fontmapping.ps.serif", "Times New Roman", String.class );

  /**
   * Mapping sansserif to other font on PostSctript export
   */
  public static final ConfigProperty fontMappingPsSansSerif        = new ConfigProperty( "fontmapping.ps.sansserif", "Arial", String.class );

  /**
   * Mapping monospaced to other font on PostSctript export.
   */
  public static final ConfigProperty fontMappingPsMonospaced       = new ConfigProperty( "fontmapping.ps.monospaced", "Courier New", String.class );

  /**
   * Mapping serif to other font on RTF (Word) export.
   */
  public static final ConfigProperty fontMappingRtfSerif           = new ConfigProperty( "fontmapping.rtf.serif", "Times New Roman", String.class );

  /**
   * Mapping sansserif to other font on RTF (Word) export.
   */
  public static final ConfigProperty fontMappingRtfSansSerif       = new ConfigProperty( "fontmapping.rtf.sansserif", "Arial", String.class );

  /**
   * Mapping monospaced to other font on RTF (Word) export.
   */
  public static final ConfigProperty fontMappingRtfMonospaced      = new ConfigProperty( "fontmapping.rtf.monospaced", "Courier New", String.class );

  /**
   * Mapping serif to other font on XLS (Excel) export.
   */
  public static final ConfigProperty fontMappingXlsSerif           = new ConfigProperty( "fontmapping.xls.serif", "Times New Roman", String.class );

  /**
   * Mapping sansserif to other font on XLS (Excel) export.
   */
  public static final ConfigProperty fontMappingXlsSansSerif       = new ConfigProperty( "fontmapping.xls.sansserif", "Arial", String.class );

  /**
   * Mapping monospaced to other font on XLS (Excel) export.
   */
  public static final ConfigProperty fontMappingXlsMonospaced      = new ConfigProperty( "fontmapping.xls.monospaced", "Courier New", String.class );

  public static final ConfigProperty xlsCellDistribution           = new ConfigProperty( "xls.celldistribution", "staticlayout", String.class );

  public static final ConfigProperty xlsCellTruncate               = new ConfigProperty( "xls.celltruncate", "true", Boolean.class );

  public static final ConfigProperty txtFontName                   = new ConfigProperty( "txt.fontname", "Monospaced", String.class );

  /**
   * The font size for which the width of one text character is based upon.
   */
  public static final ConfigProperty txtFontSize                   = new ConfigProperty( "txt.fontsize", "13.33", Double.class );

  // ************************************************************************************************************
  // Static Content
  // ************************************************************************************************************
  /**
   * A property to control if and if to which type the CRE authenticates.
   */
  public static final ConfigProperty permissionLoginType           = new ConfigProperty( "permission.logintype", "automatic", String.class );

  /**
   * A property to control the login url if the login is managed from a central file
   */
  public static final ConfigProperty permissionLoginUrl            = new ConfigProperty( "permission.loginurl", "", String.class );

  /**
   * A property to ignore the ssl certificate checks of the login url
   */
  public static final ConfigProperty permissionLoginUrlTrustAll    = new ConfigProperty( "permission.loginurl.trustall", "false", Boolean.class );

  /**
   * A property to enable or disable the granting of guest permissions.
   */
  public static final ConfigProperty permissionGuestActivated      = new ConfigProperty( "permission.guest.activated", "false", Boolean.class );

  /**
   * A property to control the guest user name
   */
  public static final ConfigProperty permissionGuestUsername       = new ConfigProperty( "permission.guest.username", "guest", String.class );

  /**
   * A property to control the access to the System features (ADMIN-mode) by testing the clients IP against a filter.
   */
  public static final ConfigProperty remoteInterfaceIpFilter       = new ConfigProperty( "remoteInterface.ipfilter", "", String.class );

  /**
   * A property to enabled of the permission to access System features (ADMIN-Mode)
   */
  public static final ConfigProperty systemPermissionEnabled       = new ConfigProperty( "systempermission.enabled", "false", Boolean.class );

  /**
   * A property to control the access to the System features (ADMIN-mode).
   */
  public static final ConfigProperty systemPermissions             = new ConfigProperty( "systempermissions", "", String.class );

  /**
   * A property to enable the file based user permission.
   */
  public static final ConfigProperty permissionEnabled             = new ConfigProperty( "permission.enabled", "false", Boolean.class );

  /**
   * The repository permission.
   */
  public static final ConfigProperty permission                    = new ConfigProperty( "permission", "", String.class );

  /**
   * A property to enable reading reports from the repository
   */
  public static final ConfigProperty repositoryEnabled             = new ConfigProperty( "repository.enabled", "true", Boolean.class );

  /**
   * The repository configuration.
   */
  public static final ConfigProperty repository                    = new ConfigProperty( "repository", "", String.class );

  /**
   * The flag for using the file location.
   */
  public static final ConfigProperty fileLocationEnabled           = new ConfigProperty( "filelocation.enabled", "true", Boolean.class );

  /**
   * Each location flag is its own registered key. Defaulting one to true does not change the
   * others.
   */
  public static final ConfigProperty jndiLocationEnabled           = new ConfigProperty( "jndilocation.enabled", "true", Boolean.class );

  public static final ConfigProperty repoLocationEnabled           = new ConfigProperty( "repolocation.enabled", "true", Boolean.class );

  public static final ConfigProperty localhostEnabled              = new ConfigProperty( "localhost.enabled", "true", Boolean.class );

  public static final ConfigProperty allowParamDataSource          = new ConfigProperty( "allow.param.datasource", "false", Boolean.class );

  public static final ConfigProperty allowParamPassword            = new ConfigProperty( "allow.param.password", "false", Boolean.class );

  public static final ConfigProperty allowParamPrompt              = new ConfigProperty( "allow.param.prompt", "true", Boolean.class );

  /**
   * allow an initcommand to set parameter with fix values
   */
  public static final ConfigProperty allowParamInit                = new ConfigProperty( "allow.param.init", "true", Boolean.class );

  public static final ConfigProperty allowParamSproc               = new ConfigProperty( "allow.param.sproc", "true", Boolean.class );

  public static final ConfigProperty allowParamSf                  = new ConfigProperty( "allow.param.sf", "false", Boolean.class );

  public static final ConfigProperty allowParamGf                  = new ConfigProperty( "allow.param.gf", "false", Boolean.class );

  public static final ConfigProperty allowParamQueryFile           = new ConfigProperty( "allow.param.queryfile", "false", Boolean.class );

  /**
   * allow the user to set stopAfterPage with the urlparameter
   */
  public static final ConfigProperty allowParamStopAfterPage       = new ConfigProperty( "allow.param.stopAfterPage", "true", Boolean.class );

  // Adhoc Configuration
  public static final ConfigProperty adhocEnabled                  = new ConfigProperty( "adhoc.enabled", "true", Boolean.class );

  public static final ConfigProperty adhocDataLocationType         = new ConfigProperty( "adhoc.dataLocation.type", "0", Integer.class );

  public static final ConfigProperty adhocDataLocationDirectory    = new ConfigProperty( "adhoc.dataLocation.directory", "", String.class );

  public static final ConfigProperty adhocDataLocationRoot         = new ConfigProperty( "adhoc.dataLocation.root", "adhoc_root", String.class );

  public static final ConfigProperty adhocSaveEnabled              = new ConfigProperty( "adhoc.save.enabled", "false", String.class );

  public static final ConfigProperty adhocSaveDirectory            = new ConfigProperty( "adhoc.save.directory", "", String.class );

  public static final ConfigProperty adhocUploadEnabled            = new ConfigProperty( "adhoc.upload.enabled", "true", Boolean.class );

  public static final ConfigProperty adhocUploadSizeLimit          = new ConfigProperty( "adhoc.upload.sizeLimit", "1024", Integer.class );

  public static final ConfigProperty adhocUploadColumnLimit        = new ConfigProperty( "adhoc.upload.columnLimit", "100", Integer.class );

  public static final ConfigProperty adhocRenderingFormat          = new ConfigProperty( "adhoc.rendering.format", "1", Integer.class );

  public static final ConfigProperty adhocDownloadStateEnabled     = new ConfigProperty( "adhoc.download.state.enabled", "false", Boolean.class );

  public static final ConfigProperty adhocDownloadRptEnabled       = new ConfigProperty( "adhoc.download.rpt.enabled", "false", Boolean.class );

  // Class Command repository configuration
  public static final ConfigProperty ccRepositoryPathList          = new ConfigProperty( "ccrepository.pathlist", "", String.class );

  // User Directories
  public static final ConfigProperty userDirectoriesEnabled        = new ConfigProperty( "userdirectories.enabled", "true", Boolean.class );

  public static final ConfigProperty userDirectoriesGuestAccountEnabled = new ConfigProperty( "userdirectories.guestAccountEnabled", "false", Boolean.class );

  /**
   * The default is one XML string built from concatenated literals without line breaks. Its single
   * entry uses "*" for both the report pattern and the user name.
   */
  public static final ConfigProperty userDirectoriesPermissions    = new ConfigProperty( "userdirectories.permissions", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                                                                       + "<reportpermissions>"
                                                                       + "<reports pattern=\"*\">"
                                                                       + "<entry type=\"user\" name=\"*\" permission=\"6\"/>"
                                                                       + "</reports>"
                                                                       + "</reportpermissions>",
      String.class );

  // Schedule Configuration
  static public final String defaultSchedulerActions =
      "com.inet.report.schedule.FileAction,com.inet.report.schedule.EmailAction,com.inet.report.schedule.PrintAction,com.inet.report.schedule.FtpAction";

  /**
   * A comma seperated list of class names of the enabled scheduler actions.
   */
  @Deprecated
  public static final ConfigProperty schedulerEnabledActions       = new ConfigProperty( "scheduler_enabledActions", defaultSchedulerActions, String.class );

  /**
   * Deprecated properties still register when the class loads. Their keys stay reserved, so no new
   * property may reuse them, and findByKey still returns them.
   */
  @Deprecated
  public static final ConfigProperty schedulerCustomActionDefinitions = new ConfigProperty( "scheduler_customactiondefinitions", "", String.class );

  /**
   * The key for the active scheduler actions.
   */
  public static final ConfigProperty schedulerActions              = new ConfigProperty( "scheduler_Actions", "", String.class );

  /**
   * This flag control is the scheduler has to start or not.
   */
  public static final ConfigProperty schedulerActivated            = new ConfigProperty( "scheduler_activated", "false", Boolean.class );

  /**
   * A flag for enabling or disabling the cache filter
   */
  @Deprecated
  public static final ConfigProperty schedulerCacheFilterEnabled   = new ConfigProperty( "scheduler_cachefilter.enabled", "false", Boolean.class );

  @Deprecated
  public static final ConfigProperty schedulerPassword             = new ConfigProperty( "scheduler_password", "", String.class );

  @Deprecated
  public static final ConfigProperty schedulerRuntimeOptions       = new ConfigProperty( "scheduler_runtimeOptions", "", String.class );

  /**
   * The number of the scheduler worker.
   */
  public static final ConfigProperty schedulerMaxWorker            = new ConfigProperty( "scheduler.maxworker", "5", Integer.class );

  /**
   * The comma separated list of property checker for scheduler properties.
   */
  public static final ConfigProperty schedulerPropertiesChecker    = new ConfigProperty( "scheduler.propertieschecker", "", String.class );

  /**
   * The mail settings are separate keys. Hosts and user data default to empty, and the ports
   * default to the numeric strings shown.
   */
  public static final ConfigProperty mailSmtpHost                  = new ConfigProperty( "mail.smtphost", "", String.class );
  public static final ConfigProperty mailSmtpPort                  = new ConfigProperty( "mail.smtpport", "25", Integer.class );
  public static final ConfigProperty mailPop3Host                  = new ConfigProperty( "mail.pop3host", "", String.class );
  public static final ConfigProperty mailPop3Port                  = new ConfigProperty( "mail.pop3port", "110", Integer.class );
  public static final ConfigProperty mailUser                      = new ConfigProperty( "mail.user", "", String.class );
  public static final ConfigProperty mailPassword                  = new ConfigProperty( "mail.password", "", String.class );
  public static final ConfigProperty mailSender                    = new ConfigProperty( "mail.sender", "", String.class );

  /**
   * A flag for the usage os authentication on email sending.
   */
  public static final ConfigProperty mailAuthentication            = new ConfigProperty( "mail.authentication", "0", Integer.class );

  /**
   * The encryption mode is a free String. This class does not check it against any set of allowed
   * values.
   */
  public static final ConfigProperty mailEncryption                = new ConfigProperty( "mail.encryption", "NONE", String.class );

  /**
   * Built with the one-argument constructor, so it is not registered. findByKey("theming.theme")
   * returns null, the type is String and the default is empty.
   */
  public static final ConfigProperty themingTheme                  = new ConfigProperty( "theming.theme" );

  /**
   * theming colors in JSON format
   */
  public static final ConfigProperty themingColors                 = new ConfigProperty( "theming.colors" );

  @Deprecated
  public static final ConfigProperty cacheClearOnRequestCopy       = new ConfigProperty( "cache.clearOnRequestCopy", "", String.class );

  // Cluster Configuration

  /**
   * Switch for enabling or disabling the cluster support
   */
  @Deprecated
  public static final ConfigProperty clusterEnabled                = new ConfigProperty( "cluster.enabled", "", String.class );

  @Deprecated
  public static final ConfigProperty clusterPort                   = new ConfigProperty( "cluster.port", "", String.class );

  @Deprecated
  public static final ConfigProperty clusterLoadBalancingEnabled   = new ConfigProperty( "cluster.load_balancing_enabled", "", String.class );

  @Deprecated
  public static final ConfigProperty clusterLoadReduction          = new ConfigProperty( "cluster.load_reduction", "", String.class );

  @Deprecated
  public static final ConfigProperty clusterShowStatistic          = new ConfigProperty( "cluster.showStatistic", "", String.class );

  /**
   * List of IP Addresses for Cluster communication
   */
  @Deprecated
  public static final ConfigProperty ipAddresses                   = new ConfigProperty( "ipadresses", "", String.class );

  @Deprecated
  public static final ConfigProperty schedulerConfigEnabled        = new ConfigProperty( "scheduler_config.enabled", "", String.class );
  @Deprecated
  public static final ConfigProperty schedulerConfigAddressFilter  = new ConfigProperty( "scheduler_config.addressfilter", "", String.class );

  // ************************************************************************************************************
  // Deprecated ConfigProperty
  // ************************************************************************************************************
  @Deprecated
  public static final ConfigProperty allowParamHost                = new ConfigProperty( "allow.param.host", "", String.class );
  @Deprecated
  public static final ConfigProperty allowParamCatalog             = new ConfigProperty( "allow.param.catalog", "", String.class );
  @Deprecated
  public static final ConfigProperty allowParamUrl                 = new ConfigProperty( "allow.param.url", "", String.class );
  @Deprecated
  public static final ConfigProperty allowParamDatabase            = new ConfigProperty( "allow.param.database", "", String.class );
  @Deprecated
  public static final ConfigProperty allowParamSchema              = new ConfigProperty( "allow.param.schema", "", String.class );
  @Deprecated
  public static final ConfigProperty allowParamUser                = new ConfigProperty( "allow.param.user", "", String.class );
  @Deprecated
  public static final ConfigProperty allowParamDll                 = new ConfigProperty( "allow.param.dll", "", String.class );
  @Deprecated
  public static final ConfigProperty allowParamSql                 = new ConfigProperty( "allow.param.sql", "", String.class );

  // ***********************************************************************************************************

  private static String              country;

  /**
   * Written by Java serialization, so a deserialized instance keeps its type, and getType()
   * returns it.
   */
  private Class<?>                   type;
  /**
   * The registry identity. A deserialized instance keeps the key but is a separate object that is
   * not in the registry, because no constructor runs for it.
   */
  private String                     key;
  /**
   * Mutable through setDefault and, for defaultPaperSize, setCountry. The constants are shared, so
   * a change affects every user of that property.
   */
  private String                     defaultValue;

  /**
   * Creates a ConfigProperty and registers it.
   * 
   * @param key the key must be unique in the whole properties
   * @param defaultValue the default value
   * @param type the ConfigProperty type
   */
  public ConfigProperty( String key, String defaultValue, Class<?> type )
  {

    // All fields are set before register(), because register() files the instance under key and
    // publishes it to other threads through the registry.
    this.key = key;
    this.defaultValue = defaultValue;
    // If register() throws because the key is taken, the constructor fails. The instance is never
    // returned and the registry is left unchanged.
    this.type = type;
    register();
  }

  /**
   * Creates a ConfigProperty with an empty String as default value.
   * <p>
   * The type is a String. The property is not registered.
   * 
   * @param key the property key
   */
  public ConfigProperty( String key )
  {

    // No registry check here, so this key may equal a registered one without any error. findByKey
    // never returns an instance built this way.
    this.key = key;
    this.defaultValue = "";
    this.type = String.class;
  }

  /**
   * Only for serialization.
   */
  private ConfigProperty()
  {

    // don't use for construction
  }

  /**
   * Set the land code to handle country dependent default values. US and CA have other values at the moment.
   * 
   * @param country the country code
   */
  public static void setCountry( String country )
  {

    // Null or any code other than exactly "US" or "CA" takes the else branch. The comparison is
    // case-sensitive, so "us" also gets the else value.
    ConfigProperty.country = country;

    // Country dependent defaults
    if( "US".equals( ConfigProperty.country ) || "CA".equals( ConfigProperty.country ) ) // North America --> Letter
      {
      // Overwrites the default of the shared defaultPaperSize constant. Callers that read its
      // default before this call have already seen the earlier value.
      defaultPaperSize.defaultValue = "1";
      }
    else
      { // Another country --> DIN A4
      defaultPaperSize.defaultValue = "9";
      }
  }

  /**
   * Adds this property to the property list.
   */
  public void register()
  {

    // The containment test and the put run in one synchronized block, so two threads cannot both
    // register the same key.
    synchronized( registry )
      {
      if( registry.containsKey( key ) )
        {
        // Also thrown when the same instance is registered twice. The constructors already call
        // register(), so an explicit call on such an instance always fails.
        throw new IllegalStateException( "A property with the same key '" + key + "' already exists." );
        }

      // The registry holds this instance until unregister() is called.
      registry.put( key, this );
      }
  }

  /**
   * Removes this property from the list.
   */
  public void unregister()
  {

    synchronized( registry )
      {
      // Removes whatever is stored under this key, even if it is another instance. An unregistered
      // property sharing the key would remove the registered one. Afterwards the key is free for a
      // new property.
      registry.remove( key );
      }
  }

  /**
   * Returns the property with specific key, if it is registered.
   * 
   * @param key the property key
   * @return the property found or null
   */
  static public ConfigProperty findByKey( String key )
  {

    synchronized( registry )
      {
      // Returns null for unknown keys, unregistered properties and keys that differ only in case.
      return registry.get( key );
      }
  }

  /**
   * @return returns the key property
   */
  public String getKey()
  {

    return key;
  }

  /**
   * @return the default value
   */
  public String getDefault()
  {

    // Returned as the raw string. This class never parses it into getType().
    return defaultValue;
  }

  /**
   * Set a new default value.
   * 
   * @param defaultValue New default value.
   */
  public void setDefault( String defaultValue )
  {

    // Not checked against getType(), so any string is accepted, for example "abc" for an Integer
    // property. The change applies to every user of the shared constant.
    this.defaultValue = defaultValue;
  }

  /**
   * @return class of the value.
   */
  public Class<?> getType()
  {

    // Also set for an instance restored by deserialization, because the field is serialized.
    return type;
  }

}
