/*
 * Plugs the comparison web GUI into the server. registerExtension registers help providers, user
 * and group field definitions for the diff limit, auto-restart and quotas, the WebSocket events,
 * service methods and the client JS, CSS and HTML bundles, and the drive handlers when the drive
 * plugin is loaded. One PollingObserverRegistry, created in registerExtension and kept in
 * socketRegistry, is shared by the socket events, the servlet, the connection-close listener and
 * the account-update listener installed by init, so registerExtension must have run before those
 * listeners fire. The limit and quota fields share buildOptions and parseDiffLimit, where an empty
 * value means undefined and -1 means unlimited.
 */
package com.inet.pdfc.webgui;

import com.inet.classloader.I18nMessages;
import com.inet.classloader.translations.TranslationKey;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.field.Field;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.file.JavaScriptModule;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.CoreLoggers;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.webgui.server.drive.CreateComparisonHandler;
import com.inet.pdfc.webgui.server.drive.ComparisonContextMenuExtension;
import com.inet.pdfc.webgui.server.drive.PdfFileTypeHandler;
import com.inet.pdfc.webgui.server.drive.ProfileContextMenuExtension;
import com.inet.pdfc.webgui.server.drive.ProfileFileTypeHandler;
import com.inet.pdfc.webgui.server.events.ComparisonEventPusher;
import com.inet.pdfc.webgui.server.events.ComparisonEventSender;
import com.inet.pdfc.webgui.server.events.UserEventObserver;
import com.inet.pdfc.webgui.server.events.SettingUpdateHandler;
import com.inet.pdfc.webgui.server.events.SessionPingHandler;
import com.inet.pdfc.webgui.server.events.TitleChangedHandler;
import com.inet.pdfc.webgui.server.events.ComparisonSubscribeEvent;
import com.inet.pdfc.webgui.server.events.VisibilityChangeHandler;
import com.inet.pdfc.webgui.server.events.ConnectEvent;
import com.inet.pdfc.webgui.server.events.DisconnectEvent;
import com.inet.pdfc.webgui.server.events.LazyDiffsEvent;
import com.inet.pdfc.webgui.server.events.MyComparisonsDisconnectEvent;
import com.inet.pdfc.webgui.server.events.MyComparisonsConnectEvent;
import com.inet.pdfc.webgui.server.events.ExecuteSearchEvent;
import com.inet.pdfc.webgui.server.events.ReloadEvent;
import com.inet.pdfc.webgui.server.events.ComparisonNotifier;
import com.inet.pdfc.webgui.server.handler.CleanUpProfile;
import com.inet.pdfc.webgui.server.handler.CreateProfile;
import com.inet.pdfc.webgui.server.handler.ImportProfileDrive;
import com.inet.pdfc.webgui.server.handler.LoadProfileSidebarDefaults;
import com.inet.pdfc.webgui.server.handler.LoadProfileSidebarRecommendations;
import com.inet.pdfc.webgui.server.handler.LoadProfileSidebarUi;
import com.inet.pdfc.webgui.server.handler.RestoreDefaultProfile;
import com.inet.pdfc.webgui.server.handler.SaveProfileSidebarSelection;
import com.inet.pdfc.webgui.server.handler.SaveProfileSidebarUi;
import com.inet.pdfc.webgui.server.websocket.PollingObserverRegistry;
import com.inet.pdfc.webgui.server.websocket.ComparisonSocketHub;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.ui.fields.group.HintGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.BooleanUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.HintUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UF_Editability;
import com.inet.usersandgroups.api.ui.fields.user.UF_Visibility;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Ties the optional dependencies to the runtime checks further down: theme and drive resources are
 * registered only when spm.isPluginLoaded reports those plugins.
 */
@PluginInfo(id = PDFCWebGuiServerPlugin.PLUGIN_ID, version = "26.10.199",
        dependencies = "remotegui;pdfc;pdfcserver;configuration",
        optionalDependencies = "help;theme;setupwizard;drive",
        packages = "com.inet.pdfc.webgui", //
        group = "applications;comparisons",
        icon = "com/inet/pdfc/webgui/structure/pdfc_html_client_48.png")
public class PDFCWebGuiServerPlugin implements ServerPlugin
{

    /**
     * The plugin identifier
     */
    public static final String PLUGIN_ID = "comparison.webgui";

    /**
     * JavaScript app url
     */
    public static final String PDFC_APP_JS = "pdfc.app.js";

    /**
     * Logger for the comparison gui
     */
    public static final Logger LOGGER = LogManager.getLogger("Comparison Web GUI");

    /**
     * Permission required to perform comparisons.
     */
    public static final Permission PERMISSION_COMAPREGUI = SystemPermissionManager.add("comparisongui", "comparison",
                                                                                          null,
                                                                                          4100, false,
                                                                                          PDFCWebGuiServerPlugin.class);

    /**
     * An internal user field which stores the last used view options.
     */
    public static final UserField<String> USERFIELD_PDFCWEBGUIVIEWOPTIONS = new UserField<String>("pdfcwebgui.viewoptions")
                                                                               {
                                                                                   // Returning false marks changes to this internal
                                                                                   // view-options field as not loggable value changes.
                                                                                   @Override
                                                                                   public boolean isValueChangeLoggable()
                                                                                   {
                                                                                       return false;
                                                                                   }
                                                                               };

    /**
     * The user field for the diff limit.
     */
    public static final UserField<Integer> USERFIELD_LIMIT_DIFFS = new UserField<Integer>( //
                                                                                          "pdfcwebgui.difflimit", 1000) //$NON-NLS-1$
    {
    };

    /**
     * The user field for the auto restart option.
     */
    public static final UserField<Boolean> USERFIELD_AUTO_RESTART = new UserField<Boolean>("pdfcwebgui.autorestart", Boolean.TRUE)
    {
        // The label is read through configMessages only when getLabel runs, which happens after
        // class initialization. The textual order in which configMessages is declared below
        // therefore does not matter.
        @Override
        public String getLabel()
        {
            return configMessages.getMsg("field.pdfcwebgui.autorestart");
        }

    };

    /**
     * Bundle for the server-side field labels and hints, and for the undefined and unlimited
     * option labels used by buildOptions, getValue and parseDiffLimit.
     */
    private static final I18nMessages configMessages = new I18nMessages( //
                                                                         "com.inet.pdfc.webgui.structure.i18n.ConfigStructure", //
                                                                         PDFCWebGuiServerPlugin.class);

    /**
     * Bundle merged into the combined pdfc.app.js through js.addMessages, so its texts are
     * delivered together with the client script.
     */
    private static final I18nMessages clientMessages = new I18nMessages( //
                                                                         "com.inet.pdfc.webgui.client.i18n.LanguageResources", //
                                                                         PDFCWebGuiServerPlugin.class);

    /**
     * The messages for this plugin
     */
    public static final I18nMessages MSG_SERVER = new I18nMessages( //
                                                                    "com.inet.pdfc.webgui.i18n.pdfc", //
                                                                    PDFCWebGuiServerPlugin.class);

    /**
     * Help page keys that stay visible in the users-and-groups help provider even when
     * super.isVisible hides them. The key matches the comparison field group used by the user
     * panel.
     */
    private static final List<String> helpGroups = Arrays.asList("usersandgroups.pdfcwebgui.group.comparison");

    /**
     * Assigned in registerExtension and read later by the WebSocket close listener and by the
     * account listener from init. It is package-private, so other classes in this package can
     * reach the same registry.
     */
    PollingObserverRegistry socketRegistry;

    /**
     * Adds three help providers, each with its own number (2050, 2051, 9260). The first two
     * require the comparison permission and the third requires the users-and-groups admin
     * permission.
     */
    @Override
    public void registerHelp( HelpProviderContainer plugin )
    {
        plugin.add(new HelpProviderImpl("comparison.webgui", 2050, PERMISSION_COMAPREGUI)
        {
        });

        plugin.add(new HelpProviderImpl("drive", 2051, PERMISSION_COMAPREGUI)
        {
        }, "drive");

        plugin.add(new HelpProviderImpl("usersandgroups", 9260, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)
        {
            // Widens the base visibility: a page hidden by super.isVisible is still shown when its
            // key is in helpGroups, and pages that super already shows stay visible.
            @Override
            public boolean isVisible( @Nonnull HelpPage page )
            {
                //let the fields of this plugin visible
                if (!super.isVisible(page))
                {
                    return helpGroups.contains(page.getKey());
                }
                return true;
            }
        }, "usersandgroupsmanager");

    }

    /**
     * Order matters here: socketRegistry is created before the WebSocket events, the close
     * listener and the servlet that receive or read it. Drive resources are registered last, and
     * only when the drive plugin is loaded.
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Adds the logger name used by LOGGER to the core logger list.
        CoreLoggers.addLoggers("Comparison Web GUI");

        DynamicExtensionManager dynamicExtensionManager = DynamicExtensionManager.getInstance();
        
        // The diff-limit and auto-restart fields get UI definitions through the dynamic manager
        // below; the view-options field gets none here.
        spm.register(UserField.class, USERFIELD_PDFCWEBGUIVIEWOPTIONS);
        spm.register(UserField.class, USERFIELD_LIMIT_DIFFS);
        spm.register(UserField.class, USERFIELD_AUTO_RESTART);
        // One comparison panel per account type, so standard and guest users both get the
        // comparison field group that the user field definitions below target.
        spm.register(FieldPanelDefinition.class, new UserComparisonPanel(UserAccountType.Standard));
        spm.register(FieldPanelDefinition.class, new UserComparisonPanel(UserAccountType.Guest));
        
        //dynamic for (un)availability
        dynamicExtensionManager.register(FieldDefinition.class, new UserLimitFieldDefinition("pdfcwebgui.group.comparison", USERFIELD_LIMIT_DIFFS, 1, USERFIELD_LIMIT_DIFFS.getKey(), false, false, 100, 200, 500, 1000, 2000));

        // The auto-restart checkbox sits in the same comparison group with order 2, after the
        // diff-limit field registered just before it with order 1. Its label, translation key and
        // hint all come from the ConfigStructure bundle.
        dynamicExtensionManager.register(FieldDefinition.class, new BooleanUserFieldDefinition("pdfcwebgui.group.comparison", USERFIELD_AUTO_RESTART, 2)
        {
            @Override
            public TranslationKey getLabelTranslationKey()
            {
                // withoutLanguage leaves the language open, unlike
                // UserLimitFieldDefinition.getLabelTranslationKey, which pins it to en.
                return TranslationKey.withoutLanguage( //
                                                       PLUGIN_ID, //
                                                       "com.inet.pdfc.webgui.structure.i18n.ConfigStructure", //
                                                       "pdfcwebgui.autorestart");
            }

            @Override
            public String getLabel()
            {
                return configMessages.getMsg("field.pdfcwebgui.autorestart");
            }

            @Override
            public String getDescription()
            {
                return configMessages.getMsg("pdfcwebgui.autorestart.hint");
            }
        });

        /////// group gui ///////////
        spm.register(FieldPanelDefinition.class, new GroupQuotaPanel(UsersAndGroups.GROUPTYPE_AUTH.getName()));
        // Quota panels exist for the authentication and standard group types. The hint and the
        // three quota fields below share their panel id, pdfcwebgui.group.quota.group.
        spm.register(FieldPanelDefinition.class, new GroupQuotaPanel(UsersAndGroups.GROUPTYPE_STANDARD.getName()));
        // Hint field at order 90, placed ahead of the quota fields at 100, 110 and 120, with its
        // label shown.
        dynamicExtensionManager.register(FieldDefinition.class,
                                  new HintGroupFieldDefinition("pdfcwebgui.group.quota.group", 90)
                                  {
                                      @Override
                                      public String getHint()
                                      {
                                          return configMessages.getMsg("pdfcwebgui.group.quota.hint");
                                      }

                                      @Override
                                      public boolean showHintLabel()
                                      {
                                          return true;
                                      }
                                  });
        // Group comparisons quota with preview enabled and undefined allowed, so an unset group
        // value shows the undefined entry rather than unlimited. It offers 3, 10, 50 and 100 plus
        // unlimited, and allowsCustomValue permits other numbers.
        dynamicExtensionManager.register(FieldDefinition.class,
                                  new GroupQuotaFieldDefinition("pdfcwebgui.group.quota.group", //
                                                                ContingentManager.GROUP_QUOTA_COMPARISONS, //
                                                                100, //
                                                                () -> configMessages.getMsg("pdfcwebgui.user.quota.comparisons"), //
                                                                true, //
                                                                true, //
                                                                3, 10, 50, 100));
        // Same layout as the comparisons quota, with the options 10, 50, 100 and 1000.
        dynamicExtensionManager.register(FieldDefinition.class,
                                  new GroupQuotaFieldDefinition("pdfcwebgui.group.quota.group", //
                                                                ContingentManager.GROUP_QUOTA_HDD, //
                                                                110, //
                                                                () -> configMessages.getMsg("pdfcwebgui.user.quota.hdd"), //
                                                                true, //
                                                                true, //
                                                                10, 50, 100, 1000));
        // Pages quota with the options 10, 50, 100 and 500.
        dynamicExtensionManager.register(FieldDefinition.class,
                                  new GroupQuotaFieldDefinition("pdfcwebgui.group.quota.group", //
                                                                ContingentManager.GROUP_QUOTA_PAGES, //
                                                                120, //
                                                                () -> configMessages.getMsg("pdfcwebgui.user.quota.pages"), //
                                                                true, //
                                                                true, //
                                                                10, 50, 100, 500));

        ///////// user gui ///////////
        UserLimitFieldDefinition comparisonsLimit = new UserLimitFieldDefinition("pdfcwebgui.group.comparison",
                                                                                 ContingentManager.USER_QUOTA_COMPARISONS, 100,
                                                                                 "pdfcwebgui.user.quota.comparisons", true, true, //
                                                                                 3, 10, 50, 100);
        // The three user quota fields are kept in locals because the hint field below derives its
        // availability and its priority from them.
        dynamicExtensionManager.register(FieldDefinition.class, comparisonsLimit);
        UserLimitFieldDefinition hddLimit = new UserLimitFieldDefinition("pdfcwebgui.group.comparison",
                                                                         ContingentManager.USER_QUOTA_HDD, 110,
                                                                         "pdfcwebgui.user.quota.hdd", true, true, 10, 50, 100, 1000);
        dynamicExtensionManager.register(FieldDefinition.class, hddLimit);
        UserLimitFieldDefinition pagesLimit = new UserLimitFieldDefinition("pdfcwebgui.group.comparison",
                                                                           ContingentManager.USER_QUOTA_PAGES, 120,
                                                                           "pdfcwebgui.user.quota.pages", true, true, 10, 50, 100,
                                                                           500);
        dynamicExtensionManager.register(FieldDefinition.class, pagesLimit);
        // Hint for the user quota fields. The -10 passed here is not what the hint reports,
        // because getPriority below overrides it.
        dynamicExtensionManager.register(FieldDefinition.class,
                                  new HintUserFieldDefinition("pdfcwebgui.group.comparison", -10)
                                  {
                                      @Override
                                      public String getHint()
                                      {
                                          return configMessages.getMsg("pdfcwebgui.user.quota.hint");
                                      }

                                      @Override
                                      public boolean showHintLabel()
                                      {
                                          return true;
                                      }

                                      // The hint is shown only when at least one of the three
                                      // quota fields is available for the account, so a user
                                      // without any quota field sees no lone hint.
                                      @Override
                                      public boolean isAvailable( UserAccount account )
                                      {
                                          return comparisonsLimit.isAvailable(account) || hddLimit.isAvailable(account)
                                                 || pagesLimit.isAvailable(account);
                                      }

                                      // Places the hint just ahead of the quota fields: if they
                                      // report 100, 110 and 120, the hint reports 99.
                                      @Override
                                      public int getPriority()
                                      {
                                          return Math.min(Math.min(comparisonsLimit.getPriority(), hddLimit.getPriority()),
                                                          pagesLimit.getPriority()) - 1;
                                      }
                                  });

        // Created before the events below, and each event that takes a registry receives this same
        // instance. The close listener reads this field when a connection closes, not when the
        // listener is registered.
        socketRegistry = new PollingObserverRegistry();
        // Only the subscribe, connect, lazy-diffs, disconnect and reload events take the registry;
        // the other handlers are built without it.
        spm.register(WebSocketEvent.class, new ComparisonSubscribeEvent(socketRegistry));
        spm.register(WebSocketEvent.class, new ConnectEvent(socketRegistry));
        spm.register(WebSocketEvent.class, new LazyDiffsEvent(socketRegistry));
        spm.register(WebSocketEvent.class, new DisconnectEvent(socketRegistry));
        spm.register(WebSocketEvent.class, new TitleChangedHandler());
        spm.register(WebSocketEvent.class, new ReloadEvent(socketRegistry));
        spm.register(WebSocketEvent.class, new SettingUpdateHandler());
        spm.register(WebSocketEvent.class, new SessionPingHandler());
        spm.register(WebSocketEvent.class, new VisibilityChangeHandler());
        spm.register(WebSocketEvent.class, new ExecuteSearchEvent());
        spm.register(WebSocketEvent.class, new MyComparisonsDisconnectEvent());
        spm.register(WebSocketEvent.class, new MyComparisonsConnectEvent());
        spm.register(WebSocketEvent.class, new ComparisonNotifier());

        // Cleans up comparison state when a WebSocket connection closes; opened connections need
        // no work here.
        WebSocketEventHandler.getInstance().addConnectionListener(new WebSocketConnectionListener()
        {
            // No need to implement it.
            @Override
            public void connectionOpened( String id )
            {

            }

            @Override
            public void connectionClosed( String id )
            {
                // A connection that was never registered as a comparison session has no pusher and
                // is ignored entirely, including the registry and hub cleanup after the try block.
                ComparisonEventPusher eventPusher = socketRegistry.getPusher(id);
                if (eventPusher == null)
                {
                    // it was not a session for a comparison.
                    return;
                }
                // The pusher knows which comparison the session showed. That comparison's
                // persistence is needed both to detach the observer and to report the disconnect.
                GUID comparisonGUID = eventPusher.getComparisonGUID();
                PersistenceFactory persistenceFactory = ServerPluginManager.getInstance()
                    .getSingleInstance(PersistenceFactory.class);
                try
                {
                    // If the comparison has no persistence, the detach and disconnect steps are
                    // skipped, but the registry and hub entries are still released after the try.
                    ComparePersistence persistenceSystemAccess = persistenceFactory.getPersistenceSystemAccess(comparisonGUID);
                    if (persistenceSystemAccess != null)
                    {
                        // The pusher of the session is detached from the persistence before its
                        // observer is looked up.
                        socketRegistry.removeComparisonObserver(id, persistenceSystemAccess);
                        // remove the observer of this session
                        UserEventObserver observer = socketRegistry.getPollingListener(id);
                        if (observer != null)
                        {
                            // Unregisters the session's observer from the user persistence
                            // manager, under the user ID the observer carries.
                            ServerPluginManager.getInstance()
                                .getSingleInstance(UserPersistenceManager.class)
                                                                                 .removeObserver(observer.getUserID(), observer);
                        }
                        // Re-reads the observer from the registry before reporting the disconnect.
                        // Nothing is reported when no observer is registered for the connection.
                        observer = socketRegistry.getPollingListener(id);
                        if (observer != null)
                        {
                            // The user session pairs the observer's user ID with the connection
                            // id, and the comparison persistence is told that this user access is
                            // now DISCONNECTED.
                            UserSession userSession = new UserSession(observer.getUserID(), id);
                            persistenceSystemAccess.notifyUserAccess(userSession, UserState.DISCONNECTED);
                        }
                    }
                }
                catch (Exception e)
                {
                    // errors on closing are ignored
                }
                // release the session in any case
                socketRegistry.removePollingListener(id);
                // Also removes the connection from the socket hub, which init registers as a
                // global persistence observer.
                ComparisonSocketHub.getInstance().unregister(id);
            }
        });

        spm.register(IModule.class, new WebGuiModule());
        if (ServerPluginManager.IS_SERVLET_API)
        {
            // register the servlet only with the servlet api
            spm.register(PluginServlet.class, new ComparisonServlet(socketRegistry));
        }
        // Profile service methods callable from the client; the drive-specific service methods are
        // added in registerDriveResources.
        spm.register(ServiceMethod.class, new CreateProfile());
        spm.register(ServiceMethod.class, new LoadProfileSidebarUi());
        spm.register(ServiceMethod.class, new LoadProfileSidebarRecommendations());
        spm.register(ServiceMethod.class, new LoadProfileSidebarDefaults());
        spm.register(ServiceMethod.class, new SaveProfileSidebarUi());
        spm.register(ServiceMethod.class, new SaveProfileSidebarSelection());
        spm.register(ServiceMethod.class, new RestoreDefaultProfile());
        spm.register(ServiceMethod.class, new CleanUpProfile());

        // Standalone JavaScript modules for the kytos profile UI, registered one by one rather
        // than bundled into the combined pdfc.app.js below.
        JavaScriptModule.registerJavaScriptModule(spm, PDFCWebGuiServerPlugin.class, "client/kytos/ui-pdfc-property.js");
        JavaScriptModule.registerJavaScriptModule(spm, PDFCWebGuiServerPlugin.class, "client/kytos/ui-pdfc-checkbox.js");
        JavaScriptModule.registerJavaScriptModule(spm, PDFCWebGuiServerPlugin.class, "client/kytos/ui-pdfc-select.js");
        JavaScriptModule.registerJavaScriptModule(spm, PDFCWebGuiServerPlugin.class, "client/kytos/ui-pdfc-property-renderer.js");
        JavaScriptModule.registerJavaScriptModule(spm, PDFCWebGuiServerPlugin.class, "client/kytos/ui-pdfc-list.js");
        JavaScriptModule.registerJavaScriptModule(spm, PDFCWebGuiServerPlugin.class, "client/kytos/ui-pdfc-select-profile.js");
        JavaScriptModule.registerJavaScriptModule(spm, PDFCWebGuiServerPlugin.class, "client/kytos/ui-pdfc-profile-actions.js");
        JavaScriptModule.registerJavaScriptModule(spm, PDFCWebGuiServerPlugin.class, "client/kytos/ui-pdfc-profile-description.js");
        JavaScriptModule.registerJavaScriptModule(spm, PDFCWebGuiServerPlugin.class, "client/kytos/ui-pdfc-slider.js");
        JavaScriptModule.registerJavaScriptModule(spm, PDFCWebGuiServerPlugin.class, "client/kytos/pdfc-viewer-overlay.js");
        JavaScriptModule.registerJavaScriptModule(spm, PDFCWebGuiServerPlugin.class, "client/kytos/pdfc-profile-service.js");

        // add js file
        FileCombiner.CombinedFile js = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
        // Files are appended to the combined pdfc.app.js in the listed order, with app.js first,
        // ahead of the controllers and directives.
        js.add(PDFCWebGuiServerPlugin.class, "client/js/app.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/layout-utils.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/controller.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/scroller.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/publishdialog.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/visibilitysettings.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/compare.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/factory.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/model.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/pdfcconfig.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/export.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/report.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/mycomparisons.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/directives/dropzone.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/directives/descriptionarea.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/directives/passwordpanel.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/directives/multipasswordpanel.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/directives/userlist.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/directives/zoomer.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/directives/contingent.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/directives/searchcomponent.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/directives/profileentry.js");
        js.add(PDFCWebGuiServerPlugin.class, "client/js/directives/publishprofiledialog.js");

        // Client translations travel inside the same combined script.
        js.addMessages(clientMessages);
        // Served under the name PDFC_APP_JS for the remotegui plugin; the constant is public so
        // other code can refer to the same name.
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", PDFC_APP_JS, js));

        // LESS sources are registered only when the optional theme plugin is present; the plain
        // CSS below is registered either way.
        if(spm.isPluginLoaded("theme"))
        {
            // add LESS resources
            spm.register(ThemeResource.class, new ThemeResource(100, "remotegui", getClass().getResource("client/css/pdfc.less")));
            spm.register(ThemeResource.class,
                    new ThemeResource(100, "remotegui", getClass().getResource("client/css/sprites.less")));
        }

        // add css file
        FileCombiner.CombinedFile css = new FileCombiner.CombinedFile("text/css; charset=utf-8");
        css.add(PDFCWebGuiServerPlugin.class, "client/css/pdfc.css");
        // pdfc.css is contributed to defaulttheme.css with the same number, 100, that the LESS
        // resources use.
        spm.register(CombinedFileDescription.class,
                     new CombinedFileDescription("remotegui", 100, "defaulttheme.css", css));

        // Each HTML page is a combined file holding a single resource URL, registered for
        // remotegui under its own name and its own number.
        spm.register(CombinedFileDescription.class, new CombinedFileDescription( //
                "remotegui", //
                201, //
                "publishdialog.html", //
                new FileCombiner.CombinedFile( //
                                               "text/html; charset=utf-8", //
                                               new URL[]{getClass().getResource("client/publishdialog.html")})));

        spm.register(CombinedFileDescription.class, new CombinedFileDescription( //
                "remotegui", //
                203, //
                "export.html", //
                new FileCombiner.CombinedFile( //
                                               "text/html; charset=utf-8", //
                                               new URL[]{getClass().getResource("client/export.html")})));

        spm.register(CombinedFileDescription.class, new CombinedFileDescription( //
                "remotegui", //
                204, //
                "report.html", //
                new FileCombiner.CombinedFile( //
                                               "text/html; charset=utf-8", //
                                               new URL[]{getClass().getResource("client/report.html")})));

        spm.register(CombinedFileDescription.class, new CombinedFileDescription( //
                "remotegui", //
                205, //
                "visibilitysettings.html", //
                new FileCombiner.CombinedFile( //
                                               "text/html; charset=utf-8", //
                                               new URL[]{getClass().getResource("client/visibilitysettings.html")})));

        spm.register(CombinedFileDescription.class, new CombinedFileDescription( //
                "remotegui", //
                207, //
                "mycomparisons.html", //
                new FileCombiner.CombinedFile( //
                                               "text/html; charset=utf-8", //
                                               new URL[]{getClass().getResource("client/mycomparisons.html")})));

        // Drive integration is optional: without the drive plugin, none of the drive handler
        // classes are registered.
        if (spm.isPluginLoaded("drive"))
        {
            registerDriveResources(spm);
        }
    }

    /**
     * Registers the drive context-menu script with its own translation bundle as drive.js. It also
     * registers the service methods, the context menu extensions and the file type handlers for
     * PDF and profile files.
     */
    private void registerDriveResources( ServerPluginManager manager )
    {
        FileCombiner.CombinedFile js = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
        js.add(getClass(), "client/drive/contextmenuextension.js");
        js.addMessages(new I18nMessages("com.inet.pdfc.webgui.client.drive.i18n.LanguageResources", PDFCWebGuiServerPlugin.class));
        manager.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "drive.js", js));

        // These two service methods are exposed only when drive is present, unlike the profile
        // methods registered in registerExtension.
        manager.register(ServiceMethod.class, new CreateComparisonHandler());
        manager.register(ServiceMethod.class, new ImportProfileDrive());
        manager.register(ContextMenuExtension.class, new ComparisonContextMenuExtension());
        manager.register(ContextMenuExtension.class, new ProfileContextMenuExtension());
        manager.register(DriveFileTypeHandler.class, new PdfFileTypeHandler());
        manager.register(DriveFileTypeHandler.class, new ProfileFileTypeHandler());
    }

    /**
     * The work runs on the common ForkJoinPool, so init returns before the listeners exist, and
     * account updates made before the task runs are not observed.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // register the listeners in a separate thread
        ForkJoinPool.commonPool().execute(() -> {
            // Pushes changes of a user's diff limit or auto-restart setting to that user's open
            // comparison sessions.
            UserManager.getRecoveryEnabledInstance().registerListener(new UserEventAdapter()
            {

                @Override
                public void userAccountUpdated( @Nonnull UserAccount accountBefore, @Nonnull UserAccount accountAfter )
                {
                    GUID id = accountAfter.getID();
                    // Users without an open socket connection in the registry are skipped before
                    // any value is compared.
                    if (!socketRegistry.hasConnection(id))
                    {
                        return;
                    }
                    Integer oldValue = accountBefore.getValue(USERFIELD_LIMIT_DIFFS);
                    Integer newValue = accountAfter.getValue(USERFIELD_LIMIT_DIFFS);

                    Boolean oldAutoRestartValue = accountBefore.getValue(USERFIELD_AUTO_RESTART);
                    Boolean newAutoRestartValue = accountAfter.getValue(USERFIELD_AUTO_RESTART);

                    // Objects.equals treats two nulls as equal, so a field that stays unset does
                    // not count as a change.
                    boolean diffLimitChanged = !Objects.equals(oldValue, newValue);
                    boolean autoRestartChanged = !Objects.equals(oldAutoRestartValue, newAutoRestartValue);

                    if (diffLimitChanged || autoRestartChanged)
                    {
                        // Maps each of the user's session keys to the GUID of the comparison that
                        // session shows; an empty map means there is nothing to update.
                        Map<String, GUID> sessions = socketRegistry.getStatesForGuid(id);

                        if (sessions.size() > 0)
                        {
                            PersistenceFactory persistenceFactory = ServerPluginManager.getInstance()
                                .getSingleInstance(PersistenceFactory.class);

                            // A diff-limit change is written into the result models. The else
                            // branch handles the case where only the auto-restart value changed.
                            if (diffLimitChanged)
                            {
                                for (Map.Entry<String, GUID> session : sessions.entrySet())
                                {
                                    try
                                    {
                                        // Each session's comparison is fetched by its GUID. An
                                        // IOException for one comparison is logged, and the loop
                                        // moves on to the next session.
                                        ComparePersistence persistence = persistenceFactory
                                            .getPersistenceSystemAccess(session.getValue());
                                        ResultModel model = persistence.getResult();
                                        // Only comparisons owned by the updated user receive the
                                        // new limit, so a comparison this user merely has open
                                        // keeps its owner's limit. Example: changing the limit
                                        // from 1000 to 500 sets DIFF_LIMIT to 500 in each owned
                                        // result model.
                                        if (model != null && Objects.equals(id, persistence.getOwnerID()))
                                        {
                                            Settings settings = model.getSettings();
                                            // The modified Settings object is set back on the
                                            // model with setSetting, not only changed in place.
                                            settings.setSetting(newValue, ResultModelUpdater.DIFF_LIMIT.name());
                                            model.setSetting(settings);
                                        }
                                    }
                                    catch (IOException e)
                                    {
                                        LOGGER.error(e);
                                    }
                                }
                            }
                            else
                            {
                                // The client receives the setting as a string map keyed by the
                                // user field key; a cleared value is sent as false.
                                Map<String, String> settings = new HashMap<>();
                                settings.put(USERFIELD_AUTO_RESTART.getKey(),
                                             newAutoRestartValue != null ? newAutoRestartValue.toString() : "false");
                                for (Map.Entry<String, GUID> session : sessions.entrySet())
                                {
                                    // A sender bound to each session key pushes the same map; this
                                    // branch needs no persistence.
                                    ComparisonEventSender webSocketSender = new ComparisonEventSender(null, session.getKey());
                                    webSocketSender.sendSettingUpdate(settings);
                                }
                            }
                        }
                    }
                }
            });
            // Runs after the user listener is registered, in the same background task, so the hub
            // receives persistence events from this point on.
            PersistenceFactory persistenceFactory = ServerPluginManager.getInstance()
                .getSingleInstance(PersistenceFactory.class);
            persistenceFactory.addGlobalObserver(ComparisonSocketHub.getInstance());
        });
    }

    /**
     * Nothing to reset: the registrations and socketRegistry stay as they are.
     */
    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }

    /**
     * Panel for the comparison field group on user pages. Its id, pdfcwebgui.group.comparison, is
     * the group id used by the diff-limit, auto-restart, quota and hint user fields.
     */
    static class UserComparisonPanel extends FieldPanelDefinition
    {

        public UserComparisonPanel(UserAccountType type)
        {
            super(Type.user, type.name(), "pdfcwebgui.group.comparison", 150, true,
                    false);
        }

        /**
         * The display name and the empty hint both come from the ConfigStructure bundle.
         */
        @Override
        public String getDisplayName()
        {
            return configMessages.getMsg("pdfcwebgui.group.comparison");
        }

        @Override
        public String getEmptyHint()
        {
            return configMessages.getMsg("pdfcwebgui.group.comparison.empty");
        }

        @Override
        public boolean isVisibleInPreview()
        {
            return true;
        }

    }

    /**
     * Builds the select list for a limit field: an optional empty (undefined) entry, the sorted
     * options, and -1 labelled unlimited. A filter matching no entry exactly becomes a custom
     * entry if it parses as a non-negative int, or replaces the list with a single unlimited entry
     * if it is negative. A non-numeric filter returns the full list unfiltered; otherwise the list
     * keeps only entries whose label or value starts with the filter.
     */
    private static SelectOptionResult buildOptions( String filter, int[] options, boolean hasEmptyOption )
    {
        List<SelectOption> result = new ArrayList<>();
        // add an empty option for an undefined value
        if (hasEmptyOption)
        {
            // The empty value stands for undefined, which parseDiffLimit later turns into null.
            result.add(new SelectOption("", configMessages.getMsg("pdfcwebgui.difflimit.undefined")));
        }
        for (int option : options)
        {
            result.add(new SelectOption(Integer.toString(option), Integer.toString(option)));
        }
        // -1 is the stored form of unlimited; getValue maps every negative number back to this
        // entry.
        result.add(new SelectOption("-1", configMessages.getMsg("pdfcwebgui.difflimit.unlimited")));

        // Exact match on label or value: when the filter already equals an entry, no custom entry
        // is added.
        if (!result.stream().filter(o -> o.getLabel().equals(filter) || o.getValue().equals(filter)).findFirst().isPresent())
        {
            try
            {
                // Example with options 3, 10, 50 and 100: filter 1 parses, 1 is put first, and the
                // prefix filter keeps 1, 10 and 100. A null filter, or an empty one without the
                // empty entry, lands in the catch because parseInt throws NumberFormatException,
                // and gets the full list.
                int f = Integer.parseInt(filter);
                if (f < 0)
                {
                    // A negative filter such as -5 is offered only as itself with the unlimited
                    // label, since every negative value means unlimited.
                    result.clear();
                    result.add(new SelectOption(filter, configMessages.getMsg("pdfcwebgui.difflimit.unlimited")));
                    return new SelectOptionResult(result.size(), result);
                }
            }
            catch (NumberFormatException e1)
            {
                // not a number, no custom option
                return new SelectOptionResult(result.size(), result);
            }
            // Inserted at index 0, so the typed value is the first suggestion, ahead of the listed
            // options.
            result.add(0, new SelectOption(filter, filter));
        }
        // This is reached with an empty filter only when the empty entry exists, because otherwise
        // parseInt fails above; the whole list is then kept.
        if (!filter.isEmpty())
        {
            // Example with options 10, 50, 100 and 1000 and filter 5: 5 is inserted, and only 5,
            // 50 and any entry whose label starts with 5 remain.
            result = result.stream().filter(o -> o.getLabel().startsWith(filter) || o.getValue().startsWith(filter))
                .collect(Collectors.toList());
        }
        return new SelectOptionResult(result.size(), result);
    }

    /**
     * Turns the JSON of a submitted SelectOption into the stored Integer. Empty input or an empty
     * option value gives null, zero or more is returned as is, and any negative number gives -1. A
     * value that is not an int raises a ClientMessageException whose text names the field label
     * and the value.
     */
    private static Integer parseDiffLimit( String value, String label )
    {
        if (StringFunctions.isEmpty(value))
        {
            return null;
        }
        Json json = new Json();
        SelectOption selectOption = json.fromJson(value, SelectOption.class);
        try
        {
            if (StringFunctions.isEmpty(selectOption.getValue()))
            {
                return null;
            }
            // Example: -20 is stored as -1, so all unlimited values share one form; 0 stays 0.
            Integer number = Integer.valueOf(selectOption.getValue());
            return number >= 0 ? number : Integer.valueOf(-1);
        }
        catch (NumberFormatException e)
        {
            // Tells the two failures apart: a value BigDecimal accepts, such as 3000000000, is
            // reported as too large, while text such as abc gets the format message.
            try
            {
                // a valid number that does not fit into an int is too large
                new BigDecimal(selectOption.getValue());
                throw new ClientMessageException(configMessages.getMsg("pdfcwebgui.difflimit.toolarge", label,
                                                                           selectOption.getValue()));
            }
            catch (NumberFormatException e2)
            {
                // not a number at all
                throw new ClientMessageException(configMessages.getMsg("pdfcwebgui.difflimit.formaterror", label,
                                                                           selectOption.getValue()));

            }
        }
    }

    /**
     * Select field for a group quota: the group's stored Integer is offered through buildOptions
     * and parsed back with parseDiffLimit.
     */
    static class GroupQuotaFieldDefinition extends SelectGroupFieldDefinition<Integer>
    {
        /**
         * Sorted once in the constructor, so buildOptions lists the options in ascending order.
         */
        private int[] limitOptions;

        /**
         * Kept as a supplier so the label is resolved on each getLabel call rather than when the
         * field is registered.
         */
        private Supplier<String> labelSupplier;

        /**
         * When false, getFieldValue never shows the value in the preview.
         */
        private boolean previewEnabled;

        /**
         * When true, an unset value shows as undefined instead of unlimited, and buildOptions adds
         * the empty entry.
         */
        private boolean allowUndefined;

        private GroupQuotaFieldDefinition(String groupID, //
                                          Field<? extends Number> field, //
                                          int order, //
                                          Supplier<String> label, //
                                          boolean previewEnabled, //
                                          boolean allowUndefined, //
                                          int... options)
        {
            // The definition is keyed by the field's key; the field object itself is not kept.
            super(groupID, field.getKey(), order);
            this.labelSupplier = label;
            this.previewEnabled = previewEnabled;
            this.allowUndefined = allowUndefined;
            // Sorts the varargs array in place, so the order the caller wrote does not affect the
            // displayed list.
            Arrays.sort(options);
            this.limitOptions = options;
        }

        @Override
        public boolean allowsCustomValue()
        {
            return true;
        }

        @Override
        public SelectFieldValue getFieldValue( UserGroupInfo group )
        {
            // The stored text is the JSON of a SelectOption, and only its value part decides
            // preview visibility. If parsing fails, the error is logged and the raw text is used
            // instead.
            SelectFieldValue fieldValue = super.getFieldValue(group);
            String value = fieldValue.getValue();
            if (value != null)
            {
                try
                {
                    Json json = new Json();
                    SelectOption selectOption = json.fromJson(value, SelectOption.class);

                    value = selectOption.getValue();
                }
                catch (RuntimeException e)
                {
                    PDFCWebGuiServerPlugin.LOGGER.error(e);
                }
            }
            // Example with preview enabled: 50 and -1 are shown in the preview, and an empty value
            // is hidden.
            boolean enabled = previewEnabled && value != null && !value.isEmpty();
            fieldValue.setVisibleInPreview(enabled);
            return fieldValue;
        }

        @Override
        public SelectOption getValue( UserGroupInfo group )
        {
            Integer value = null;
            if (group != null)
            {
                // The Integer is read from the group through the field that the group manager has
                // registered under this definition's key.
                UserGroupManager userGroupManager = UserGroupManager.getRecoveryEnabledInstance();
                value = (Integer)group.getValue(userGroupManager.getField(getFieldKey()));
            }

            // Checks run in this order: unset with allowUndefined gives undefined; unset without
            // it, or any negative number, gives unlimited -1; anything else gives the number as
            // both value and label.
            if (value == null && allowUndefined)
            {
                return new SelectOption("", configMessages.getMsg("pdfcwebgui.difflimit.undefined"));
            }
            else if (value == null || value.intValue() < 0)
            {
                return new SelectOption("-1", configMessages.getMsg("pdfcwebgui.difflimit.unlimited"));
            }
            else
            {
                return new SelectOption(value.toString(), value.toString());
            }
        }

        @Override
        public SelectOptionResult getOptions( UserGroupInfo group, String filter, int start, int maxResults )
        {
            // start and maxResults are not used; the full filtered list is returned.
            return buildOptions(filter, limitOptions, allowUndefined);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public Object convertFromString( String value )
        {
            // Both conversion paths end in parseDiffLimit, which uses getLabel for its error text.
            return parseValue(value);
        }

        public Integer parseValue( String value )
        {
            return parseDiffLimit(value, getLabel());
        }

        @Override
        public String getLabel()
        {
            return labelSupplier.get();
        }

    }

    /**
     * Select field for a user limit, either the diff limit or a user quota. Unlike the group
     * variant, it can restrict itself to user manager admins and falls back to the field's default
     * when the value is unset.
     */
    static class UserLimitFieldDefinition extends SelectUserFieldDefinition<Integer>
    {
        private int[] limitOptions;

        /**
         * Key into configMessages for the label, the description (labelKey + .description) and the
         * translation key.
         */
        private String labelKey;

        /**
         * When true, an unset value shows as undefined and buildOptions adds the empty entry; when
         * false, an unset value shows the field's default.
         */
        private boolean allowEmpty;

        /**
         * A user field definition to select an Integer value. Negative values are shown with an unlimited label.
         * 
         * @param groupID the id of the field group
         */
        private UserLimitFieldDefinition(String groupID, //
                                         UserField<Integer> field, //
                                         int order, //
                                         String labelKey, //
                                         boolean restricted, // visible and editable only for the user manager admin
                                         boolean allowEmpty, // set to true to have an empty option (fields can be empty)
                                         int... options)
        {
            // The options are sorted in place, as in the group variant.
            super(groupID, field, order);
            this.labelKey = labelKey;
            this.allowEmpty = allowEmpty;
            Arrays.sort(options);
            this.limitOptions = options;
            // Restricted fields, such as the user quotas registered with true, are visible and
            // editable only for the user manager admin; the diff limit passes false.
            if (restricted)
            {
                setVisibility(UF_Visibility.VISIBLE_ONLY_FOR_USER_MANAGER_ADMIN);
                setEditability(UF_Editability.ONLY_USER_MANAGER_CAN_CHANGE);
            }
        }

        @Override
        public boolean allowsCustomValue()
        {
            return true;
        }

        @Override
        public SelectFieldValue getFieldValue( UserAccount account )
        {
            // Same JSON unwrapping as the group variant: the SelectOption value is extracted, and
            // on a parse error the raw text is kept and the error logged.
            SelectFieldValue fieldValue = super.getFieldValue(account);
            String value = fieldValue.getValue();
            if (value != null)
            {
                try
                {
                    Json json = new Json();
                    SelectOption selectOption = json.fromJson(value, SelectOption.class);

                    value = selectOption.getValue();
                }
                catch (RuntimeException e)
                {
                    PDFCWebGuiServerPlugin.LOGGER.error(e);
                }
            }
            boolean visible = false;
            if (value != null)
            {
                // With allowEmpty, any non-empty value is previewed, -1 included; without it,
                // values starting with a minus are hidden. Example: a diff limit of 1000 is
                // previewed, while -1 (unlimited) is not.
                if (allowEmpty)
                {
                    visible = !value.isEmpty();
                }
                else
                {
                    visible = !value.startsWith("-");
                }
            }
            fieldValue.setVisibleInPreview(visible);
            // The enabled state is set from isEnabled on every call.
            fieldValue.setEnabled(isEnabled());
            return fieldValue;
        }

        @Override
        public SelectOption getValue( UserAccount account )
        {
            Integer value = null;
            // The field is resolved by key from the user manager, so the default value read below
            // is the one from the registered field.
            UserField<Integer> field = UserManager.getRecoveryEnabledInstance().getField(getFieldKey());
            if (account != null)
            {
                value = account.getValue(field);
            }

            if (value == null)
            {
                // Example: for the diff limit (allowEmpty false, default 1000), an unset account
                // shows 1000; a quota field with allowEmpty true shows undefined.
                if (allowEmpty)
                {
                    return new SelectOption("", configMessages.getMsg("pdfcwebgui.difflimit.undefined"));
                }
                value = field.getDefaultValue();
                // A field without a default value is shown as unlimited.
                if (value != null)
                {
                    return new SelectOption(value.toString(), value.toString());
                }
                // default value is undefined so flag the field as unlimited
                return new SelectOption("-1", configMessages.getMsg("pdfcwebgui.difflimit.unlimited"));
            }
            // Any stored negative number is shown as the single -1 unlimited entry, matching
            // buildOptions.
            if (value.intValue() < 0)
            {
                return new SelectOption("-1", configMessages.getMsg("pdfcwebgui.difflimit.unlimited"));
            }
            return new SelectOption(value.toString(), value.toString());
        }

        @Override
        public SelectOptionResult getOptions( UserAccount account, String filter, int start, int maxResults )
        {
            // start and maxResults are ignored, as in the group variant.
            return buildOptions(filter, limitOptions, allowEmpty);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public Object convertFromString( String value )
        {
            return parseValue(value);
        }

        public Integer parseValue( String value )
        {
            return parseDiffLimit(value, getLabel());
        }

        @Override
        public String getLabel()
        {
            return configMessages.getMsg(labelKey);
        }

        @Override
        public String getDescription()
        {
            // The description key is the label key with .description appended, for example
            // pdfcwebgui.user.quota.hdd.description.
            return configMessages.getMsgAllowMissing(labelKey + ".description");
        }

        @Override
        public TranslationKey getLabelTranslationKey()
        {
            // Unlike the auto-restart field's key, this one pins the language to en and names the
            // bundle by configMessages' base bundle name.
            return new TranslationKey( //
                                       PLUGIN_ID, //
                                       configMessages.getBundle().getBaseBundleName(), //
                                       "en", //
                                       labelKey);
        }

    }

    /**
     * Quota panel on group pages; the group quota fields and their hint are placed under its id,
     * pdfcwebgui.group.quota.group. registerExtension creates one instance per group type.
     */
    static class GroupQuotaPanel extends FieldPanelDefinition
    {

        public GroupQuotaPanel(String groupName)
        {
            super(Type.group, groupName, "pdfcwebgui.group.quota.group", 150, true, true);
        }

        @Override
        public String getDisplayName()
        {
            return configMessages.getMsg("pdfcwebgui.group.quota");
        }

        @Override
        public String getEmptyHint()
        {
            return configMessages.getMsg("pdfcwebgui.group.quota.empty");
        }

        @Override
        public boolean isVisibleInPreview()
        {
            return true;
        }
    }


}
