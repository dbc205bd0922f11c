/*
 * Serves as the entry point of the comparison server plugin: static setup creates the comparison
 * permissions, two security config keys and a log source that reports the current PdfcSession.
 * registerHelp adds a config migrator and help sections. registerExtension builds one
 * FilePersistenceFactory and one UserComparisonManager around it, registers both with the plugin
 * manager, and adds user fields, config structures, client resources and extensions for optional
 * plugins when they are loaded. init needs the persistenceManager field that registerExtension
 * sets, so registerExtension must run first. init then starts listener registration, profile sync
 * and a user-deletion cleanup hook on a background thread.
 */
package com.inet.pdfc.server;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.config.provider.ConfigurationProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.error.ErrorCode;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.SourceDescription;
import com.inet.logging.SourceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.server.dashboard.ComparisonCountWidget;
import com.inet.pdfc.server.dashboard.ContingentDashboardWidget;
import com.inet.pdfc.server.dashboard.DiskSpaceUsageWidget;
import com.inet.pdfc.server.dashboard.JobDashboardWidget;
import com.inet.pdfc.server.dashboard.LastComparisonsDashboardWidget;
import com.inet.pdfc.server.diagnostics.ComparisonDiagnostics;
import com.inet.pdfc.server.persistence.ContingentConfigMigrator;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.server.persistence.GuidEntryStore;
import com.inet.pdfc.server.persistence.impl.UserComparisonManager;
import com.inet.pdfc.server.persistence.impl.file.FilePersistenceFactory;
import com.inet.pdfc.server.persistence.takeout.ComparisonTakeoutProvider;
import com.inet.pdfc.server.setup.ComparisonPluginActivation;
import com.inet.pdfc.server.setup.PdfStructureMigrationStep;
import com.inet.pdfc.server.setup.SampleDashboardSetupStep;
import com.inet.pdfc.server.structure.ComparisonStructureProvider;
import com.inet.pdfc.server.structure.PDFCCompareConfigProvider;
import com.inet.pdfc.server.structure.PDFCProfileStructureProvider;
import com.inet.pdfc.server.structure.PdfcConfigManager;
import com.inet.pdfc.server.structure.PdfcGroupStructureProvider;
import com.inet.pdfc.server.theme.ThemeRegistrar;
import com.inet.pdfc.server.usersandgroups.OwnComparisonPermissionMigration;
import com.inet.pdfc.server.usersandgroups.PublishPermissionMigration;
import com.inet.pdfc.server.usersandgroups.ReportTemplatePermissionChecker;
import com.inet.pdfc.server.usersandgroups.ReportingPermissionPatcher;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.Persistence;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;
import com.inet.shared.diagnostics.shared.SupportDataExtension;
import com.inet.shared.statistics.api.table.TableData;
import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Entry class of the comparison server plugin.
 */
@PluginInfo(id = "pdfcserver", //
        dependencies = "pdfc", //
        optionalDependencies = "maintenance;statistics;theme;setupwizard;diagnostics;dashboard", //
        group = "system;comparisons", //
        packages = "com.inet.pdfc.server;com.inet.pdfc.server.structure", //
        version = "26.10.216", //
        flags = "core", //
        icon = "com/inet/pdfc/server/structure/pdfcerver_48.png")
public class PDFCServerPlugin implements ServerPlugin
{
    /**
     * Created in the static block under the "comparison" category with sort order 4299 and null as
     * the third argument.
     */
    public static final Permission PERMISSION_OWN_COMPARISONS;

    /**
     * Created with "comparisonowner", the key of PERMISSION_OWN_COMPARISONS, as its third
     * argument, and sort order 4300, so it sorts right after the owner permission.
     */
    @Nonnull
    public static final Permission PERMISSION_PUBLISH;

    /**
     * Boolean key "pdfc.security.comparisondelete" with the default string "false".
     */
    public static final ConfigKey COMPARISON_DELETE;

    /**
     * Integer key "pdfc.security.disconnecttimer" with the default string "15"; its ConfigValue
     * below passes the parsed number on as a timeout to the persistence classes.
     */
    public static final ConfigKey USER_DISCONNECT_TIME;

    /**
     * Typed accessor for COMPARISON_DELETE with no custom behaviour.
     */
    public static final ConfigValue<Boolean> COMPARISON_DELETE_VALUE;

    /**
     * Typed accessor for USER_DISCONNECT_TIME whose setValue override also pushes the new number
     * into the persistence layer.
     */
    public static final ConfigValue<Integer> USER_DISCONNECT_TIME_VALUE;

    /**
     * The "comparison" category is created before the two permissions that name it as their
     * category; the keys are created before the ConfigValue objects that wrap them.
     */
    static
    {
        Permission.createCategory("comparison", 4000, PDFCServerPlugin.class);
        // permission to manage own comparisons
        PERMISSION_OWN_COMPARISONS =
                                   SystemPermissionManager.add("comparisonowner", "comparison", null, 4299, false, PDFCServerPlugin.class);

        PERMISSION_PUBLISH = SystemPermissionManager.add("comparisonpublish", "comparison", "comparisonowner", 4300, false, PDFCServerPlugin.class);

        COMPARISON_DELETE = new ConfigKey("pdfc.security.comparisondelete", "false", Boolean.class);
        USER_DISCONNECT_TIME = new ConfigKey("pdfc.security.disconnecttimer", "15", Integer.class);


        COMPARISON_DELETE_VALUE = new ConfigValue<Boolean>(COMPARISON_DELETE);
        // Anonymous subclass, so every parsed value, not only the one read at startup, reaches the
        // cache timeout and the file timeout.
        USER_DISCONNECT_TIME_VALUE = new ConfigValue<Integer>(USER_DISCONNECT_TIME)
        {

            @Override
            protected void setValue(@Nullable String strValue) throws IllegalArgumentException
            {
                // The base class parses the string first, so get() below returns the new value; a
                // string the base rejects throws before any timeout is changed.
                super.setValue(strValue);
                ServerPluginManager instance = ServerPluginManager.getInstance();
                // The value is forwarded only while the plugin manager is in state INIT; in any
                // other state only the stored value changes. Example: setting "30" during INIT
                // gives both timeout setters 30.
                if (instance.getState() == ServerPluginManager.ServerPluginManagerState.INIT)
                {
                    int intValue = get();
                    UserPersistenceManager singleInstance = instance.getSingleInstance(UserPersistenceManager.class);
                    // Only the concrete classes registered by registerExtension are updated; any
                    // other registered implementation is left unchanged.
                    if (singleInstance instanceof UserComparisonManager)
                    {
                        ((UserComparisonManager)singleInstance).setCacheTimeout(intValue);
                    }
                    PersistenceFactory factory = instance.getSingleInstance(PersistenceFactory.class);
                    if (factory instanceof FilePersistenceFactory)
                    {
                        ((FilePersistenceFactory)factory).setTimeoutMinutes(intValue);
                    }
                }
            }
        };

    }

    /**
     * Server-side message bundle, used here for the event log title and column texts.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.pdfc.server.i18n.LanguageResources", PDFCServerPlugin.class);

    /**
     * Client-side message bundle, bundled into configAppExtras.js when the remotegui plugin is
     * loaded.
     */
    public static final I18nMessages MSG_CLIENT =
                                         new I18nMessages("com.inet.pdfc.server.structure.i18n.LanguageResources", PDFCServerPlugin.class);

    /**
     * Set in registerExtension and read by the background task in init and by the user-deletion
     * listener; it is null until registerExtension has run.
     */
    UserComparisonManager persistenceManager;

    /**
     * Registers a log source so that log entries can be tied to the PdfcSession of the calling
     * thread.
     */
    static
    {
        // register our session on the logger class
        LogManager.addSourceFactory(new SourceFactory()
        {

            @Override
            public SourceDescription getSourceDescription()
            {
                return new SourceDescription()
                {
                    @Override
                    public Object getSource()
                    {
                        // When PdfcSession.getSession throws IllegalStateException, the exception
                        // is dropped and null is returned as the source.
                        try
                        {
                            return PdfcSession.getSession();
                        }
                        catch (IllegalStateException e1)
                        {
                        }
                        return null;
                    }

                    @Override
                    public Properties getProperties()
                    {
                        // In the same case this returns a new, empty Properties object instead of
                        // null.
                        try
                        {
                            return PdfcSession.getSession().getSessionProperties();
                        }
                        catch (IllegalStateException e1)
                        {
                        }
                        return new Properties();
                    }
                };
            }
            
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp(HelpProviderContainer container)
    {
        // A configuration migrator for contingent settings is registered here as well, next to the
        // help sections.
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        configurationManager.addConfigurationMigrator(new ContingentConfigMigrator());
        // documentation folders
        container.add(new HelpProviderImpl("introduction", 2000)
        {

        }, new String[0]);

        // The configuration help section is tied to Permission.CONFIGURATION and mapped to the
        // "configuration" key; the other sections pass an empty key array.
        container.add(new ConfigHelpProvider("configuration", 2300, Permission.CONFIGURATION)
        {

        }, new String[]{ "configuration" });

        container.add(new HelpProviderImpl("manuals", 2500)
        {

        }, new String[0]);

        // This help section is tied to the users-and-groups admin permission and uses order 9203.
        container.add(new HelpProviderImpl("usersandgroupsmanager", 9203, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)
        {

        }, new String[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager spm)
    {
        // A single factory instance is shared three ways: it backs the UserComparisonManager,
        // listens to Persistence events and is registered as PersistenceFactory.
        FilePersistenceFactory fileFactory = new FilePersistenceFactory(GuidEntryStore.instance());
        persistenceManager = new UserComparisonManager(fileFactory);
        Persistence.getInstance().registerListener(fileFactory);

        // user field for a list of all comparisons
        spm.register(UserField.class, UserComparisonManager.legacyComparisonIds);
        // user field for the comparison count
        spm.register(UserField.class, UserComparisonManager.comparisonCountField);
        // field for user quota hdd
        spm.register(UserField.class, UserComparisonManager.USER_QUOTA_HDD);
        // field for user quota comparisons
        spm.register(UserField.class, UserComparisonManager.USER_QUOTA_COMPARISONS);
        // field for user quota pages
        spm.register(UserField.class, UserComparisonManager.USER_QUOTA_PAGES);
        // field for group quota comparisons
        spm.register(UserGroupField.class, UserComparisonManager.GROUP_QUOTA_COMPARISONS);
        // field for group quota hdd
        spm.register(UserGroupField.class, UserComparisonManager.GROUP_QUOTA_HDD);
        // field for group quota pages
        spm.register(UserGroupField.class, UserComparisonManager.GROUP_QUOTA_PAGES);

        // registration for admin group type
        spm.register(FieldAndGroupTypeAssociation.class, new FieldAndGroupTypeAssociation(UsersAndGroups.GROUPTYPE_ADMIN,
                                                                                         ContingentManager.GROUP_QUOTA_COMPARISONS.getKey(),
                                                                                         ContingentManager.GROUP_QUOTA_HDD.getKey(),
                                                                                         ContingentManager.GROUP_QUOTA_PAGES.getKey()));
        // registration for user group type
        spm.register(FieldAndGroupTypeAssociation.class, new FieldAndGroupTypeAssociation(UsersAndGroups.GROUPTYPE_ALLUSERS,
                                                                                         ContingentManager.GROUP_QUOTA_COMPARISONS.getKey(),
                                                                                         ContingentManager.GROUP_QUOTA_HDD.getKey(),
                                                                                         ContingentManager.GROUP_QUOTA_PAGES.getKey()));
        // registration for user group type
        spm.register(FieldAndGroupTypeAssociation.class, new FieldAndGroupTypeAssociation(UsersAndGroups.GROUPTYPE_AUTH,
                                                                                         ContingentManager.GROUP_QUOTA_COMPARISONS.getKey(),
                                                                                         ContingentManager.GROUP_QUOTA_HDD.getKey(),
                                                                                         ContingentManager.GROUP_QUOTA_PAGES.getKey()));
        // registration for user group type
        spm.register(FieldAndGroupTypeAssociation.class, new FieldAndGroupTypeAssociation(UsersAndGroups.GROUPTYPE_STANDARD,
                                                                                         ContingentManager.GROUP_QUOTA_COMPARISONS.getKey(),
                                                                                         ContingentManager.GROUP_QUOTA_HDD.getKey(),
                                                                                         ContingentManager.GROUP_QUOTA_PAGES.getKey()));

        spm.register(PermissionPatcher.class, new ReportingPermissionPatcher());
        spm.register(PluginPermissionChecker.class, new ReportTemplatePermissionChecker());

        // register persistent factory
        spm.register(PersistenceFactory.class, fileFactory);
        // The same UserComparisonManager is registered both as UserPersistenceManager and as
        // ContingentManager, so both lookups return one object.
        spm.register(UserPersistenceManager.class, persistenceManager);
        spm.register(ContingentManager.class, persistenceManager);
        // Three config structure providers and one configuration provider are registered; the
        // compare config provider is bound to the path "/comparison".
        spm.register(ConfigStructureProvider.class, new ComparisonStructureProvider());
        spm.register(ConfigurationProvider.class, new PDFCCompareConfigProvider("/comparison"));
        spm.register(ConfigStructureProvider.class, new PDFCProfileStructureProvider());
        spm.register(ConfigStructureProvider.class, new PdfcGroupStructureProvider());

        // The diagnostics support data is registered only when the diagnostics plugin is loaded.
        spm.runIfPluginLoaded("diagnostics", () -> new Executable()
        {
            @Override
            public void execute()
            {
                spm.register(SupportDataExtension.class, new ComparisonDiagnostics());
            }
        });

        // Registers the provider that supplies comparison data for user data takeout.
        spm.register(TakeoutDataProvider.class, new ComparisonTakeoutProvider());

        // Client Extensions
        // Compare configurations
        if (spm.isPluginLoaded("remotegui"))
        {
            // for configAppExtras.js
            FileCombiner.CombinedFile staticFiles = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
            // configAppExtras.js gets the compare config renderer script followed by the client
            // messages.
            staticFiles.add(getClass(), "/com/inet/pdfc/server/structure/compareconfigrenderer.js");
            staticFiles.addMessages(MSG_CLIENT);
            spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "configAppExtras.js", staticFiles));

            // for remotegui.lib.js
            staticFiles = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
            // remotegui.lib.js gets only the server messages, from a second I18nMessages built for
            // the same bundle name as MSG.
            staticFiles.addMessages(new I18nMessages("com.inet.pdfc.server.i18n.LanguageResources", this));
            spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "remotegui.lib.js", staticFiles));

        }

        // Theming, for Remote GUI and Configuration
        if (spm.isPluginLoaded("theme"))
        {
            // Themes are registered only with the theme plugin; the default stylesheet and images
            // below are registered whether or not it is loaded.
            ThemeRegistrar.registerThemes(spm);
        }

        // PDFC theme provider
        FileCombiner.CombinedFile css = new FileCombiner.CombinedFile("text/css; charset=utf-8");
        // Each combined file is registered first and filled afterwards through the same object;
        // the variable css is reused for the two PNG images.
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "defaulttheme.css", css));
        css.add(getClass(), "/com/inet/pdfc/server/theme/pdfcremote.css");

        // PDFC background left theme image
        css = new FileCombiner.CombinedFile("image/png");
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "pdfcbgleft.png", css));
        css.add(getClass(), "/com/inet/pdfc/server/theme/pdfcbgleft.png");

        // PDFC background right theme image
        css = new FileCombiner.CombinedFile("image/png");
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "pdfcbgright.png", css));
        css.add(getClass(), "/com/inet/pdfc/server/theme/pdfcbgright.png");

        // listen to the MaintenanceMode API
        if (spm.isPluginLoaded("maintenance"))
        {
            // The shutdown listener is added only when the maintenance plugin is loaded.
            MaintenanceMode.addListener(new ShutdownListener());
        }

        if (spm.isPluginLoaded("statistics"))
        {
            // The event log description for comparisons is registered only when the statistics
            // plugin is loaded.
            spm.register(EventLogDescription.class, new EventLogDescription()
            {

                @Override
                public @Nonnull String getExtensionName()
                {
                    return "comparisons";
                }

                @Override
                public @Nonnull String getTitle()
                {
                    return MSG.getMsg("eventlog.title");
                }

                @Override
                protected @Nonnull List<EventLogColumnDescription> getColumns()
                {
                    // Starts from the base columns, removes at most one column (the first that
                    // matches the data key), then inserts the comparison ID column.
                    List<EventLogColumnDescription> eventLogColumnDescriptions = super.getColumns();
                    for (int i = 0; i < eventLogColumnDescriptions.size(); i++)
                    {
                        if (eventLogColumnDescriptions.get(i).getKey() == "statistics.entry.eventlog.data")
                        {
                            eventLogColumnDescriptions.remove(i);
                            break;
                        }
                    }
                    // add(3, ...) needs at least three columns left after the removal, otherwise
                    // it throws IndexOutOfBoundsException.
                    eventLogColumnDescriptions.add(3, new EventLogColumnDescription(MSG, "eventlog.ComparisonID",
                                                                                    258, 6)
                    {

                        @Override
                        public TableData.TableCell getCellValue(String[] data, @Nonnull Map<String, Object> parameters)
                        {
                            // The comparison GUID is read from index 6 of the row data.
                            String guid = data[6];
                            String rootURL = SessionStore.getRootURL();
                            // Without a stored root URL the link is built relative to the current
                            // page.
                            if (rootURL == null)
                            {
                                rootURL = "../";
                            }
                            // Example: guid "abc" with no root URL gives "../comparison/abc"; an
                            // empty or null guid gives a cell with no link.
                            String url = StringFunctions.isEmpty(guid) ? null : (rootURL + "comparison/" + guid);
                            return new TableData.TableCell(guid, guid, url);
                        }

                    });
                    return eventLogColumnDescriptions;
                }

            });
        }

        // The migration setup steps and the plugin activation info are registered only when the
        // setup wizard plugin is loaded.
        if (spm.isPluginLoaded("setupwizard"))
        {
            spm.register(SetupStep.class, new OwnComparisonPermissionMigration());
            spm.register(SetupStep.class, new PublishPermissionMigration());
            spm.register(SetupStep.class, new PdfStructureMigrationStep());
            spm.register(PluginActivationInformation.class, new ComparisonPluginActivation());
        }

        if (spm.isPluginLoaded("dashboard"))
        {
            // The sample dashboard step needs both the dashboard and setup wizard plugins; the
            // five widgets need only dashboard.
            if (spm.isPluginLoaded("setupwizard"))
            {
                spm.register(SetupStep.class, new SampleDashboardSetupStep());
            }
            spm.register(DashboardWidget.class, new JobDashboardWidget());
            spm.register(DashboardWidget.class, new LastComparisonsDashboardWidget());
            spm.register(DashboardWidget.class, new ContingentDashboardWidget());
            spm.register(DashboardWidget.class, new DiskSpaceUsageWidget());
            spm.register(DashboardWidget.class, new ComparisonCountWidget());
        }
    }

    @Override
    public void init(ServerPluginManager spm)
    {
        // The work runs on the common ForkJoinPool, so init returns before it is done and failures
        // inside the task do not reach init's caller.
        ForkJoinPool.commonPool().execute(() -> {
            // register listeners and synchronize the profiles and the persistence
            persistenceManager.registerListeners();
            // Profiles are synced before the change listener is added and before the persistence
            // sync runs.
            PdfcConfigManager.getInstance().syncCompareProfiles();
            ProfilePersistenceManager profileManager = spm.getSingleInstance(ProfilePersistenceManager.class);
            profileManager.addChangeListener(persistenceManager);

            // The user-deletion hook below is registered only after this synchronization has
            // finished.
            persistenceManager.synchronizeToPersistence();

            // remove the comparisons of a user before the account is deleted
            UserManager.getRecoveryEnabledInstance().registerListener(new UserEventAdapter()
            {
                // Runs before an account is removed, so the comparison IDs can still be looked up
                // for that user ID.
                @Override
                public void userAccountBeforeDeleted(@Nonnull UserAccount userAccount)
                {
                    // The privileged scope is closed by try-with-resources, even when a removal
                    // fails.
                    try (UserAccountScope scope = UserAccountScope.createPrivileged())
                    {
                        PersistenceFactory factory = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
                        for (GUID guid : persistenceManager.getComparisonIDsForUser(userAccount.getID(), null))
                        {
                            try
                            {
                                // Each comparison is removed through the registered
                                // PersistenceFactory with the flag true; an IOException is passed
                                // to ErrorCode.throwAny.
                                factory.remove(guid, true);
                            }
                            catch (IOException e)
                            {
                                ErrorCode.throwAny(e);
                            }
                        }
                    }
                }

            });
        });
    }

    @Override
    public void reset()
    {
        // not used
    }

    @Override
    public void restart()
    {
        // not used
    }
}
