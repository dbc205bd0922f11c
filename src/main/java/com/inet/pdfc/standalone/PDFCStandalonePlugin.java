/*
 * Turns the server into a single-user desktop application bound to localhost. preInit runs first:
 * it switches to a configuration named Standalone and writes fixed port, quota and guest-login
 * settings into it, noting whether that configuration already existed. It also raises the config
 * logger's level, refuses to start in Docker, limits which plugins load and copies the bundled
 * translation files. Later, and only when this plugin is the core plugin, registerExtension
 * registers the access filter, setup steps, root servlet, scripts, styles, themes and a listener
 * that makes the guest account an administrator, and init restores the saved log level. Licensing
 * is delegated to an adapted PDFC application description, and a full uninstall deletes per-user
 * data directories.
 */
package com.inet.pdfc.standalone;

import com.inet.classloader.BaseLocator;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.config.recovery.RecoveryLauncher;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.http.PluginServlet;
import com.inet.http.RootServletPriorityMatch;
import com.inet.http.RootServletProvider;
import com.inet.id.GUID;
import com.inet.lib.core.OS;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.LicenseModel;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.config.LanguageValues;
import com.inet.pdfc.standalone.migration.ConfigMigrationStep;
import com.inet.pdfc.standalone.migration.LicenseCheckStep;
import com.inet.pdfc.standalone.rest.DropServlet;
import com.inet.pdfc.standalone.rest.StopServlet;
import com.inet.pdfc.standalone.structure.StandaloneStructureProvider;
import com.inet.pdfc.webgui.server.handler.LoadDocumentByPath;
import com.inet.permissions.AnonymousLoginProcessor;
import com.inet.permissions.Permission;
import com.inet.persistence.file.FilePersistenceFactory;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.CoreServerPlugin;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.RemoteGuiInformation;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.setupwizard.api.SetupStep;
import com.inet.shared.utils.Version;
import com.inet.store.client.shared.PluginStoreFilter;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Date;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * The plugin is flagged optional and theme is only an optional dependency, which is why the theme
 * resources are registered through runIfPluginLoaded rather than directly.
 */
@PluginInfo( //
    id = "pdfc.standalone", //
    dependencies = "pdfc;pdfcserver;comparison.webgui;pluginstore.client;setupwizard;pdfcsetupwizard;help;webserver", //
    optionalDependencies = "theme;", //
    flags = { "optional" },//
    group = "comparisons;interfaces",//
    version = "26.10.199",
    icon="com/inet/pdfc/standalone/structure/comparison_128.png"
)
public class PDFCStandalonePlugin implements CoreServerPlugin, ServerPlugin {


    // Used for both the plain and the SSL listener of the Standalone configuration, and reported
    // as the default port by the application description.
    public static final int PORT = 9999;

    // Stays null until the first getLogger call creates it, so read it through that method rather
    // than directly.
    public static Logger LOGGER;
    
    // Supplies the texts for the log messages and the exception raised in preInit.
    public static final I18nMessages MSG = new I18nMessages( "com.inet.pdfc.standalone.i18n.Language", PDFCStandalonePlugin.class );

    /**
     * keep saved log-level from before overwriting it
     */
    private int savedLogLevel;
    
    // Starts true and is cleared by applyDefaultConfiguration when a configuration with the
    // default name already exists. registerExtension reads it, so preInit must have run first for
    // the flag to have any effect.
    private boolean migrationNeeded = true;

    /**
     * @return the logger for the desktop part
     */
    public static Logger getLogger() {
        if( LOGGER == null ) {
            LOGGER = LogManager.getLogger( "Desktop" );
        }
        return LOGGER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer ) {
        // Both help topics are added only when this plugin is the core plugin, so nothing is added
        // to help when the module runs alongside another core.
        if( "pdfc.standalone".equals( ServerPluginManager.getInstance().getCorePluginId() ) ) {
            helpProviderContainer.add( new HelpProviderImpl( "introduction", 1999, (Permission)null ) {
            }, new String[0] );
            helpProviderContainer.add( new HelpProviderImpl( "configuration", 2299, (Permission)null ) {
            }, new String[0] );
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "rawtypes" )
    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // As an ordinary plugin this module registers nothing here; all of the following applies
        // only when the server was started with it as core.
        if( "pdfc.standalone".equalsIgnoreCase( spm.getCorePluginId() ) ) {
            // register filter for electron access
            spm.register( Filter.class, new ElectronAccessFilter() );

            // register migration step if no standalone configuration existed before
            if (migrationNeeded) {
                // Reached only when preInit found no existing Standalone configuration. The
                // license-check step below is registered in every case.
                LogManager.getConfigLogger().debug("Add standalone migration step");
                ConfigMigrationStep configMigrationStep = new ConfigMigrationStep();
                spm.register( SetupStep.class, configMigrationStep );
            }
            // register license-check step
            spm.register(SetupStep.class, new LicenseCheckStep());

            // change default servlet-path to comparison (when if no other path is given)
            spm.register( RootServletProvider.class, new RootServletProvider() {

                @Nonnull
                @Override
                public RootServletPriorityMatch getRootServletMatch( @Nonnull String rootpath, @Nonnull HttpServletRequest req ) {
                    // Runs for each root request and scans the registered servlets. The first one
                    // whose path spec is exactly "/comparison" is returned with priority 5000. If
                    // there is none, NO_MATCH leaves the choice to the other providers.
                    for( PluginServlet servlet : spm.get( PluginServlet.class ) ) {
                        if( "/comparison".equals( servlet.getPathSpec() ) ) {
                            return new RootServletPriorityMatch( 5000, servlet );
                        }
                    }
                    return NO_MATCH;
                }
            } );

            // shrink plugin-store modules to needed modules
            spm.runIfPluginLoaded( "pluginstore.client", () -> new Executable() {

                @Override
                public void execute() {
                    // The plugin store only offers ids that match this pattern. (?i) makes the
                    // whole pattern case-insensitive. It is the same list used by the load filter
                    // in preInit, so the two have to be changed together.
                    spm.register( PluginStoreFilter.class, (PluginStoreFilter)s -> s.matches( "(?i)filter.*|parser.*|analysis.*|help|ocr.*|pdfc|reporting|inetcore|configuration|jpeg2000|pdfcserver|webserver|remotegui|pluginstore.client|comparison.webgui|theme|setupwizard|pdfcsetupwizard|htmlengine" ) );
                }
            } );

            spm.register( PluginServlet.class, new DropServlet() );

            spm.register( PluginServlet.class, new StopServlet() );

            // getApplicationDescription builds a new anonymous instance on each call. The one
            // registered here is a separate object from those created later in uninstall and its
            // helpers.
            spm.register( ApplicationDescription.class, getApplicationDescription() );

            // register javascript for the remote-gui
            CombinedFile mainFile = new CombinedFile( "application/x-javascript; charset=utf-8" );
            // The five scripts and the message bundle are combined into the single
            // remotegui.lib.js resource registered below for the remotegui app.
            mainFile.add( getClass(), "webgui/removeHeader.js" );
            mainFile.add( getClass(), "webgui/extraMenu.js" );
            mainFile.add( getClass(), "webgui/bridge.js" );
            mainFile.add( getClass(), "webgui/theme.js" );
            mainFile.add( getClass(), "webgui/translation.js" );
            mainFile.addMessages( new I18nMessages("com.inet.pdfc.standalone.webgui.i18n.LanguageResources", PDFCStandalonePlugin.class) );
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 10000, "remotegui.lib.js", mainFile ) );

            // register javascript for the remote-gui for PDFC app
            CombinedFile pdfcAppFile = new CombinedFile( "application/x-javascript; charset=utf-8" );
            // The comparison app and the config app each get their own script resource. These are
            // registered without the extra numeric argument used for remotegui.lib.js and
            // defaulttheme.css.
            pdfcAppFile.add( getClass(), "webgui/removePDFCElements.js" );
            pdfcAppFile.add( getClass(), "webgui/bridgePDFC.js" );
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "pdfc.app.js", pdfcAppFile ) );

            // register javascript for the remote-gui for Config-app
            CombinedFile configAppFile = new CombinedFile( "application/x-javascript; charset=utf-8" );
            configAppFile.add( getClass(), "webgui/bridgeConfig.js" );
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "configApp.js", configAppFile ) );

            // register css
            CombinedFile themeFile = new CombinedFile( "text/css; charset=utf-8" );
            // These are static CSS files. When the theme plugin is loaded, the .less sources of
            // the same two files are also registered as theme resources further down.
            themeFile.add( getClass(), "webgui/css/electron.css" );
            themeFile.add( getClass(), "webgui/css/window-sprites.css" );
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", themeFile ) );

            if (spm.isPluginLoaded( "comparison.webgui" )) {
                spm.register( LoadDocumentByPath.class, new LocalDocumentLoader() );
            }

            spm.register(ConfigStructureProvider.class, new StandaloneStructureProvider());

            // register theme for electron
            spm.runIfPluginLoaded( "theme", () -> new Executable() {

                @Override
                public void execute() {
                    // Here getClass() is the anonymous Executable, which is in the same package.
                    // The relative paths therefore resolve under com/inet/pdfc/standalone, like
                    // the CSS files above.
                    spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "webgui/css/electron.less" ) ) );
                    spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "webgui/css/window-sprites.less" ) ) );
                }
            } );

            // register guest account,if it not exists
            spm.register(ServerPluginManagerListener.class, new ServerPluginManagerListener() {

                // Runs once the plugin manager reports that initialisation is finished. The work
                // happens in the instance initializer of an anonymous AnonymousLoginProcessor so
                // that the inherited getOrCreateUserAccount can be called.
                @Override
                public void initFinished() {
                    //may add guest as admin
                    new AnonymousLoginProcessor() {

                        {
                            UserAccount guestAccount = getOrCreateUserAccount( "guest" ); // 1. get or create guest account
                            UserGroupInfo adminGroup = UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ADMIN ); // 2. get admin group
                            if (guestAccount != null && adminGroup != null) {
                                // Checking membership first means a restart does not add the guest
                                // to the group a second time.
                                if( !adminGroup.getMemberIDs().contains( guestAccount.getID() ) ) { // 3. check if guest is already member of usergroup
                                    // 4. add guest to usergroup
                                    GUID groupID = adminGroup.getID();
                                    // Try-with-resources closes the privileged scope right after
                                    // the call, even if addUserToGroup throws.
                                    try( UserAccountScope s = UserAccountScope.createPrivileged() ) { // privilege is needed to modify user
                                        UserGroupManager.getInstance().addUserToGroup( guestAccount.getID(), groupID, new MembershipType[0] );
                                    }
                                }
                            } else {
                                // A missing account or group is only logged. Startup carries on
                                // and the guest gets no admin rights.
                                PDFCStandalonePlugin.getLogger().error( "No guest user account could be created and/or there is no admin group. Guest Account = "
                                 + guestAccount + "\tAdminGroup = " + adminGroup );
                            }
                        }
                    };
                }
            } );

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm ) {
        // The license filter property is added for every server, even when another plugin is core.
        // The lines inside the check apply only in standalone mode.
        CoreSystemStructureProvider.addFilterPropertyLicense( "pdfc.standalone" );
        // In standalone mode the config logger's level, which preInit set to 3, is put back to the
        // value preInit saved.
        if( "pdfc.standalone".equalsIgnoreCase( spm.getCorePluginId() ) ) {
            LanguageValues.DEFAULT_INSTANCE.setAutoEnabled( true );
            // set back saved log-level
            LogManager.getConfigLogger().setLogLevel( savedLogLevel );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public RecoveryLauncher getRecoveryLauncher() {
        return new RecoveryLauncher();
    }

    @Override
    public String getDefaultConfig() {
        //we always change the configuration to 'Standalone'
        ConfigurationManager.NAME_DEFAULT = "Standalone";
        // NAME_DEFAULT is shared state and is set again here, so the result is always
        // "User/Standalone" whichever method set the name first.
        return "User/" + ConfigurationManager.NAME_DEFAULT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "no user input" )
    public void preInit( ServerPluginDescription spd ) {
        //Add Default config
        ConfigurationManager.NAME_DEFAULT = "Standalone";
        // Must come after NAME_DEFAULT is assigned, because the configuration is looked up and
        // created by that name.
        applyDefaultConfiguration();

        // The level is saved before being raised so that init can restore it. If the Docker check
        // below throws, this method does not restore it.
        savedLogLevel = LogManager.getConfigLogger().getLogLevel();
        LogManager.getConfigLogger().setLogLevel( 3 );

        // Deny if in Docker
        if( CoreSystemStructureProvider.isDocker() ) {
            // The same message is logged first, then startup stops with an IllegalStateException.
            LogManager.getConfigLogger().error( MSG.getMsg( "pdfc.standalone.inDocker" ) );
            throw new IllegalStateException( MSG.getMsg( "pdfc.standalone.inDocker" ) );
        }

        ServerPluginManager spm = ServerPluginManager.getInstance();

        // Set PluginFilter so we just load wanted modules
        spm.setPluginFilter( (ServerPluginDescription description) -> {
            // matches() must cover the whole id, and '.' stands for any character. So "filter.*"
            // admits both "filter.pdf" and "filterpdf", while "pdfc" admits only the exact id
            // "pdfc".
            return description.getId().matches( "(?i)filter.*|parser.*|analysis.*|help|ocr.*"
                + "|pdfc|reporting|inetcore|configuration|jpeg2000|pdfcserver|webserver|remotegui|pluginstore.client|comparison.webgui|theme|setupwizard|pdfcsetupwizard|htmlengine" );
        } );

        // Set to localhost as bindAddress
        spm.getStartProperties().put( "bindAddress", "localhost" );

        // Get translation dir and copy the translations

        ResourceFile translationsDir = ServerPluginManager.getInstance().getTranslationsDir();

        // Any exception while resolving or creating the translations directory is logged and ends
        // preInit early, so no translations are copied.
        try {
            File translationsDirFile = new File( translationsDir.getAbsolutePath() );
            if( !translationsDirFile.exists() ) {
                translationsDirFile.mkdirs();
            }
        } catch( Exception e ) {
            LogManager.getConfigLogger().error( MSG.getMsg( "pdfc.standalone.translationpathNotExist", translationsDir ) );
            return;
        }

        // The source is the translation folder under the base directory. listFiles returns null
        // when that folder is missing or not a directory, and the check below treats this as not
        // found.
        File translations = new File( BaseLocator.getBaseDirectory().createChild( "translation" ).getPath() );
        File[] allTranslations = translations.listFiles();
        if( translations.exists() && allTranslations != null ) {
            for( File file : allTranslations ) {
                LogManager.getConfigLogger().debug( "Standalone: Translation will be copy " + file.getName() );
                // Each file is copied under its own name and replaces any existing file of that
                // name. A failed read or write, including a subdirectory that cannot be read as
                // bytes, is logged and the loop moves on to the next file.
                ResourceFile t = translationsDir.createChild( file.getName() );
                try {
                    byte[] data = Files.readAllBytes( Paths.get( file.getPath() ) );
                    Files.write( Paths.get( t.getPath() ), data );
                    LogManager.getConfigLogger().debug( MSG.getMsg( "pdfc.standalone.translationWasAdded", file.getName() ) );

                } catch( IOException e ) {
                    LogManager.getConfigLogger().error( MSG.getMsg( "pdfc.standalone.translationNotAdded", file.getName() ) );
                }
            }
        } else {
            // A missing source folder is logged as an error, but preInit still completes normally.
            LogManager.getConfigLogger().error( MSG.getMsg( "pdfc.standalone.translationZipNotFound", translations ) );
        }
    }

    /**
     * Apply settings forthe default configuration
     */
    private void applyDefaultConfiguration() {
        ConfigurationManager manager = ConfigurationManager.getInstance();

        //if one name of configuration is equal to default name means that the configuration already exists
        //migration not needed in this case
        for( Configuration config : manager.getAll( 2 ) ) {
         // Uses the same scope value 2 as the get and create calls below. A match means the
         // configuration existed before this start, so the migration step is skipped.
         if (config.getName().equals(ConfigurationManager.NAME_DEFAULT)) {
             migrationNeeded = false;
         }
        }

        // get configuration, if configuration exist, it will be activated
        Configuration cfg = manager.get( 2, ConfigurationManager.NAME_DEFAULT );
        // get returns null when no configuration has this name. In that case it is created now,
        // and migrationNeeded is still true at this point.
        if( cfg == null ) { // if no configuration then create one
            cfg = manager.create( 2, ConfigurationManager.NAME_DEFAULT );
        }
        // After setCurrent, the configuration is read back through getCurrent, and all settings
        // below are written to that current instance.
        manager.setCurrent( cfg );
        cfg = manager.getCurrent();

        //Set some properties to configuration
        cfg.put( ConfigKey.LISTENER_PORT, "" + PORT );
        // Both ports become the decimal string of PORT, "9999". Like every put below, this
        // overwrites the stored value on every start, not only when the configuration is first
        // created.
        cfg.put( ConfigKey.LISTENER_SSL_PORT, "" + PORT );

        cfg.put( "quotaHDD", "-1" );
        cfg.put( "quotaComparisionPerUser", "-1" );
        cfg.put( "quotaPages", "-1" );

        // No cookie banner
        cfg.put( ConfigKey.COOKIEBANNER_ACTIVE, Boolean.FALSE.toString() );
        cfg.put(ConfigKey.SYSTEMPERMISSION_ENABLED, "true");
        // Guest becomes the only login provider and no new users may be created. Together with the
        // listener in registerExtension, this gives the local user administrator rights without a
        // login.
        cfg.put(ConfigKey.AUTHENTICATION_SETTINGS, "[{\"provider\":\"guest\"}]");
        cfg.put(ConfigKey.AUTHENTICATION_ALLOW_NEW_USER, "false");
    }

    /**
     * Creates the {@link com.inet.plugin.ApplicationDescription} of the Standalone Plugin.
     *
     * @return the application description {@link com.inet.plugin.ApplicationDescription}
     */
    public ApplicationDescription getApplicationDescription() {
        // Version, application name, logo, store id and help report are answered directly. Every
        // other call goes to a PDFC description created on first use.
        return new ApplicationDescription() {

            // Created by the first getDelegate call and reused by every later call on this
            // instance.
            private ApplicationDescription pdfcDescription;

            private ApplicationDescription getDelegate() {
                if( pdfcDescription == null ) {
                    // The delegate overrides the default port, license validation and
                    // active-license selection. Everything else comes from
                    // PDFCApplicationDescription.
                    pdfcDescription = new PDFCCorePlugin.PDFCApplicationDescription() {
                        @Override
                        public int getDefaultPort() {
                            return PORT;
                        }

                        @Override
                        @Nonnull
                        public LicenseInfo validate( Map<String, String> properties ) {
                            String displayName = properties.get( "displayname" );
                            final String expires = properties.get( "expires" );
                            if( expires != null ) {
                                // expires must be in yyyy-mm-dd form, or Date.valueOf throws
                                // IllegalArgumentException. The date is formatted in the default
                                // locale's date style and then replaces {0} in displayname.
                                String newDate = DateFormat.getDateInstance().format( Date.valueOf( expires ) );
                                if( displayName != null ) {
                                    displayName = MessageFormat.format( displayName, newDate );
                                }
                            }
                            // the error entry holds a supplier, not a string
                            Supplier<String> validationError = (Supplier<String>)(Object)properties.get( "error" );
                            // The extra checks run only when no error was supplied and the license
                            // names this application. The hardware check runs only if the
                            // beta-expiration check found nothing, so at most one error is kept.
                            if( validationError == null ) {
                                if( getApplicationName().equals( properties.get( "app" ) ) ) {
                                    validationError = validateBetaExpiration( properties );
                                    if (validationError == null) {
                                        validationError = validateHardwareCheck(properties);
                                    }
                                }
                            }
                            boolean isTrial = isTrial( properties );
                            String licensee = properties.get( "licensee" );

                            final String finalName = displayName;
                            // displayName is copied to a final local so the lambda can capture it.
                            // validationError is null when no error entry was given and no check
                            // produced one.
                            return new LicenseInfo( () -> finalName, licensee, validationError, isTrial, properties );
                        }

                        @Override
                        public LicenseInfo getActiveLicenseInfo( @Nonnull List<LicenseInfo> licenseInfos ) {
                            // In list order, the first license that is a GUI license, valid and
                            // not expired is chosen. If none qualifies, selection falls back to
                            // the inherited logic.
                            for( LicenseInfo licenseInfo : licenseInfos ) {
                                LicenseModel licenseInfoModel = new LicenseModel( licenseInfo );
                                if(licenseInfoModel.isGUI() && licenseInfoModel.isValid() && !licenseInfoModel.isExpired()) {
                                    return licenseInfo;
                                }
                            }
                            return super.getActiveLicenseInfo(licenseInfos);
                        }
                    };
                }
                return pdfcDescription;
            }

            @Override
            public @Nonnull Version getVersion() {
                return new Version( "26.10.199" );
            }

            @Override
            public @Nonnull String getApplicationName() {
                return "i-net PDFC";
            }

            @Override
            public void appendTrialLicenseParameters( @Nonnull StringBuilder trialRequestURL,
                    @Nonnull ConfigStructureSettings settings ) {
                getDelegate().appendTrialLicenseParameters( trialRequestURL, settings );
            }

            @Override
            public @Nonnull LicenseInfo validate( Map<String, String> properties ) {
                return getDelegate().validate( properties );
            }

            @Override
            public @Nonnull String getDefaultSupportAddress() {
                return getDelegate().getDefaultSupportAddress();
            }

            @Override
            public int getDefaultPort() {
                return getDelegate().getDefaultPort();
            }

            @Override
            public @Nonnull RemoteGuiInformation getRemoteGuiInformation() {
                return getDelegate().getRemoteGuiInformation();
            }

            @Override
            public URL getLogoURL( int size ) {
                // The size argument is ignored, so the same icon resource is returned for every
                // size.
                return getClass().getResource( "/com/inet/pdfc/standalone/images/PDFC_icon_32.png" );
            }

            @Override
            public String getStoreProductId() {
                return "pdfc";
            }

            @Override
            public @Nullable URL getHelpPrintReport() {
                // This path resolves relative to the package of PDFCApplicationDescription, not
                // this plugin's package.
                return PDFCCorePlugin.PDFCApplicationDescription.class.getResource( "print/help.rpt" );
            }
        };
    }

    @Override
    public void uninstall( boolean isFullUninstall ) {
        // Only a full uninstall removes data; any other uninstall returns without touching files.
        if( !isFullUninstall ) {
            return;
        }

        // When running as root on Linux or macOS, the per-user data under every home directory
        // found is deleted as well, not just the data under root's own user.home.
        if( ( OS.isLinux() || OS.isMac() ) && HomeDirectories.isRunningAsRoot() ) {
            for( Path home : HomeDirectories.getHomeDirectories() ) {
                LogManager.getConfigLogger().status( "Check  " + getApplicationDescription().getApplicationName() + " for " + home );
                deletePaths( getUserDataPaths( home ) );
            }
        }

        // Afterwards the current user's data is removed, on every platform for which
        // getAppDataPaths returns paths.
        deletePaths( getAppDataPaths() );
    }

    // Returns null on other platforms, or when the needed variable or property is missing or
    // blank; deletePaths accepts null. On Linux, XDG_CONFIG_HOME set to "/home/u/.cfg" gives only
    // "/home/u/.cfg/<application name>". Without that variable, the three paths from
    // getUserDataPaths for user.home are used.
    private List<Path> getAppDataPaths() {
        String userHome = System.getProperty( "user.home" );
        if( OS.isWindows() ) {
            String appData = System.getenv( "APPDATA" );
            String appName = getApplicationDescription().getApplicationName();
            // On Windows only one folder is removed: APPDATA joined with the application name.
            return appData == null || appData.isBlank() ? null : List.of( Path.of( appData, appName ) );
        } else if( OS.isMac() ) {
            // /Users/*kein Punkt*/Library/Application Support/PDFC
            return userHome == null || userHome.isBlank() ? null : getUserDataPaths( Path.of( userHome ) );
        } else if( OS.isLinux() ) {
            // $XDG_CONFIG_HOME/PDFC or $HOME/.config/PDFC
            String appConfig = System.getenv( "XDG_CONFIG_HOME" );
            String appName = getApplicationDescription().getApplicationName();
            if( appConfig != null && !appConfig.isBlank() ) {
                return List.of( Path.of( appConfig, appName ) );
            }
            return userHome == null || userHome.isBlank() ? null : getUserDataPaths( Path.of( userHome ) );
        }
        return null;
    }

    // Returns null for platforms other than macOS and Linux.
    private @Nullable List<Path> getUserDataPaths( @Nonnull Path home ) {
        String appName = getApplicationDescription().getApplicationName();
        String persistence = ".i-net Software";
        try {
            // If the factory throws, persistence keeps the fallback ".i-net Software". The failure
            // is only logged and does not stop the deletion.
            persistence = FilePersistenceFactory.createFilePersistenceFactory( null ).getDefaultBasePath( false ).getFileName().toString();
        } catch( Exception e ) {
            LogManager.getConfigLogger().error( "Can not resolve the persistence path. " + e, e );
        }
        if( OS.isMac() ) {
            return List.of( home.resolve( "Library" ).resolve( "Application Support" ).resolve( appName ) );
        } else if( OS.isLinux() ) {
            // Linux gets three directories: the config folder, the standalone data folder under
            // the persistence base name, and the Java user-preferences node for the Standalone
            // configuration.
            return List.of( home.resolve( ".config" ).resolve( appName ), // $XDG_CONFIG_HOME/PDFC or $HOME/.config/PDFC
                    // check file persistence
                    home.resolve( persistence ).resolve( "pdfc.standalone_User_Standalone" ), //
                    // check configuration
                    home.resolve( ".java" ).resolve( ".userPrefs" ).resolve( "com" ).resolve( "inet" ).resolve( "report" ).resolve( "config" ).resolve( "cc" )
                            .resolve( "Standalone" ) );
        }
        return null;
    }

    private void deletePaths( @Nullable List<Path> paths ) {
        if( paths != null ) {
            for( Path config : paths ) {
                // Null entries and paths that do not exist are skipped. With NOFOLLOW_LINKS, a
                // symbolic link whose target is gone still counts as existing and is passed on to
                // deleteDir.
                if( config == null || Files.notExists( config, LinkOption.NOFOLLOW_LINKS ) ) {
                    continue;
                }
                try {
                    // Failures are logged per path and the loop continues, so one directory that
                    // cannot be deleted does not stop the others from being removed.
                    IOFunctions.deleteDir( config );
                    LogManager.getConfigLogger().status( "Deleted " + config );
                } catch( IOException e ) {
                    LogManager.getConfigLogger().error( "Could not delete " + config + ": ", e );
                }
            }
        }
    }
}
