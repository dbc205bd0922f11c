/*
 * Wires the browser comparison GUI into the server: it registers Users and Groups fields and
 * panels, WebSocket event handlers, a servlet, help providers and combined JavaScript and CSS
 * resources. The per-user diff limit and the user and group quotas are edited as select fields
 * that store a JSON SelectOption; createSelectOptions builds their dropdown lists and
 * parseDiffLimit turns a stored option back into an Integer, with null for undefined and -1 for
 * unlimited. registerExtension creates the PollingObserverRegistry that the connect and disconnect
 * handlers, the servlet and the listener added in init all share, so it must run before init. That
 * listener pushes a changed diff limit into the result models of the user's open comparisons.
 */
package com.inet.pdfc.webgui;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.CoreLoggers;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.webgui.server.events.ConnectEvent;
import com.inet.pdfc.webgui.server.events.DisconnectEvent;
import com.inet.pdfc.webgui.server.events.SessionPingHandler;
import com.inet.pdfc.webgui.server.events.SettingUpdateHandler;
import com.inet.pdfc.webgui.server.events.TitleChangedHandler;
import com.inet.pdfc.webgui.server.events.VisibilityChangeHandler;
import com.inet.pdfc.webgui.server.websocket.PollingObserverRegistry;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.IModule;
import com.inet.setupwizard.basicsteps.persistence.user.PersistenceUserFolderMigrator;
import com.inet.setupwizard.basicsteps.persistence.user.migrators.StringPersistenceValueToUserFieldMigrator;
import com.inet.shared.plugins.theme.server.ThemeResource;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.ui.fields.SelectOption;
import com.inet.usersandgroups.api.ui.fields.SelectOptionResult;
import com.inet.usersandgroups.api.ui.fields.group.HintGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.HintUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * i-net PDFC application module to compare documents from a web browser.
 */
@PluginInfo(id = "comparison.webgui", //
        dependencies = "remotegui;pdfc;pdfcserver;configuration", //
        optionalDependencies = "help;theme;setupwizard", //
        packages = "com.inet.pdfc.webgui", //
        description = "i-net PDFC application module to compare documents from a web browser.", //
        description_de = "i-net PDFC-Anwendungsmodul zum Vergleichen von Dokumenten aus einem Webbrowser.", //
        group = "applications", //
        version = "20.10", //
        icon = "com/inet/pdfc/webgui/structure/pdfc_html_client_48.png")
public class PDFCWebGuiServerPlugin implements ServerPlugin
{

    /**
     * File name of the combined application js file.
     */
    public static final String PDFC_APP_JS = "pdfc.app.js";

    /**
     * Specific logger for the Comparison Web GUI.
     */
    public static Logger LOGGER = LogManager.getLogger("Comparison Web GUI");

    /**
     * Permission for the web gui part
     */
    public static final Permission PERMISSION_COMAPREGUI =
            SystemPermissionManager.add("comparisongui", "comparison", null, 4100, false, PDFCWebGuiServerPlugin.class);

    /**
     * The Users and Groups field that store the comparison view options of the current user.
     */
    public static final UserField<String> USERFIELD_PDFCWEBGUIVIEWOPTIONS = new UserField<String>(
            "pdfcwebgui.viewoptions")
    {
        // Returns false so that changes to the stored view options are reported as not loggable.
        @Override
        public boolean isValueChangeLoggable()
        {
            return false;
        }
    };

    /**
     * Integer user field with 1000 as its default value; UserDiffLimitField.getValue falls back to
     * that default when an account has no value, and the listener in init propagates changes of
     * it.
     */
    public static final UserField<Integer> USERFIELD_LIMIT_DIFFS = new UserField<Integer>(
            "pdfcwebgui.difflimit",
            1000) {};

    /**
     * Supplies the labels, hints and option texts of every field and panel registered here, as
     * well as the messages that parseDiffLimit raises.
     */
    private static final I18nMessages configMessages =
            new I18nMessages( "com.inet.pdfc.webgui.structure.i18n.ConfigStructure",
                  PDFCWebGuiServerPlugin.class);

    /**
     * Client-side texts, appended to the combined pdfc.app.js in registerExtension.
     */
    private static final I18nMessages clientMessages =
            new I18nMessages("com.inet.pdfc.webgui.client.i18n.LanguageResources",
                             PDFCWebGuiServerPlugin.class);

    /**
     * i18n
     */
    public static final I18nMessages MSG_SERVER = new I18nMessages("com.inet.pdfc.webgui.i18n.pdfc",
            PDFCWebGuiServerPlugin.class);

    /**
     * Registry of the web socket connections of the comparison GUI
     */
    private PollingObserverRegistry socketRegistry;

    /**
     * Contains all groups in comparison category
     */
    private final static List<String> comparisonGroups = Arrays.asList(new String[]{"usersandgroups.pdfcwebgui.group.comparison"});

    /**
     * Adds one help provider for the comparison GUI, gated by PERMISSION_COMAPREGUI; a second,
     * Users and Groups provider is added only when the usersandgroupsmanager plugin is loaded.
     */
    public void registerHelp(HelpProviderContainer provider)
    {
        provider.add(new HelpProviderImpl("comparison.webgui", 2050,
                                          PERMISSION_COMAPREGUI)
        {
        });

        //help for specific activated components
        if (ServerPluginManager.getInstance().isPluginLoaded("usersandgroupsmanager"))
        {
            provider.add(new HelpProviderImpl("usersandgroups", 9260,
                    UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)
            {
                @Override
                public boolean isVisible(@Nonnull HelpPage page)
                {
                    // When the base check hides a page, it is still shown if its key is one of
                    // comparisonGroups, so the comparison group help stays visible; pages the base
                    // check allows stay visible either way.
                    if(!super.isVisible(page))
                    {
                        return comparisonGroups.contains(page.getKey());
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Must run before init, because socketRegistry is created here and the listener registered in
     * init reads it.
     */
    public void registerExtension(ServerPluginManager serverPluginManager)
    {
        CoreLoggers.addLoggers(new String[]{"Comparison Web GUI"});

        // Both user fields are registered with the plugin manager; the diff limit field's key is
        // what UserDiffLimitField later looks up through UserManager.getField.
        serverPluginManager.register( UserField.class, USERFIELD_PDFCWEBGUIVIEWOPTIONS );
        serverPluginManager.register(UserField.class, USERFIELD_LIMIT_DIFFS);
        // The same comparison panel is registered once for standard accounts and once for guest
        // accounts, so both account types get the comparison settings group.
        serverPluginManager.register( FieldPanelDefinition.class, new UserComparisonPanel( UserAccountType.Standard ) );
        serverPluginManager.register( FieldPanelDefinition.class, new UserComparisonPanel( UserAccountType.Guest ) );
        // Diff limit select: order 1, not restricted to managers and with no undefined option, so
        // getValue falls back to the field default of 1000; the presets 100 to 2000 are sorted in
        // the constructor.
        serverPluginManager.register(FieldDefinition.class,
                                     new UserDiffLimitField("pdfcwebgui.group.comparison", USERFIELD_LIMIT_DIFFS, 1,
                                                            () -> configMessages.getMsg(USERFIELD_LIMIT_DIFFS.getKey()),
                                                            false, false, 100, 200, 500, 1000, 2000));

        // quota hint for users
        serverPluginManager.register(FieldDefinition.class, new HintUserFieldDefinition("pdfcwebgui.group.comparison", 90)
        {
            @Override
            public String getHint()
            {
                return configMessages.getMsg("pdfcwebgui.user.quota.hint");
            }

            // Hides the quota hint only when the edited account is the current user and that user
            // lacks Users and Groups manager permission.
            @Override
            public boolean isAvailable(UserAccount user)
            {
                return isManagerAccessAllowed(user);
            }
        });

        // groups
        serverPluginManager.register(FieldPanelDefinition.class, new GroupQuotaPanel(UsersAndGroups.GROUPTYPE_AUTH.getName()));
        // The quota panel exists for authentication groups and for standard groups, and the group
        // fields below all use its group key.
        serverPluginManager.register(FieldPanelDefinition.class, new GroupQuotaPanel(UsersAndGroups.GROUPTYPE_STANDARD.getName()));

        serverPluginManager.register(FieldDefinition.class, new HintGroupFieldDefinition("pdfcwebgui.group.quota.group", 90)
        {

            @Override
            public String getHint()
            {
                return configMessages.getMsg("pdfcwebgui.group.quota.hint");
            }
        });
        // Group quota selects for comparisons, disk space and pages at orders 100, 110 and 120;
        // each shows in the preview and offers an empty undefined option ahead of its presets.
        serverPluginManager.register(FieldDefinition.class,
                                     new GroupDiffLimitField("pdfcwebgui.group.quota.group", ContingentManager.GROUP_QUOTA_COMPARISONS, 100,
                                                             () -> configMessages.getMsg("pdfcwebgui.user.quota.comparisons"),
                                                             true, true, 3, 10, 50, 100));

        serverPluginManager.register(FieldDefinition.class,
                                     new GroupDiffLimitField("pdfcwebgui.group.quota.group", ContingentManager.GROUP_QUOTA_HDD, 110,
                                             () -> configMessages.getMsg("pdfcwebgui.user.quota.hdd"), true, true, 10, 50,
                                                             100, 1000));
        serverPluginManager.register(FieldDefinition.class,
                                     new GroupDiffLimitField("pdfcwebgui.group.quota.group", ContingentManager.GROUP_QUOTA_PAGES, 120,
                                             () -> configMessages.getMsg("pdfcwebgui.user.quota.pages"), true, true, 10, 50, 100,
                                                             500));


        // user
        serverPluginManager.register(FieldDefinition.class, 
                                     new UserDiffLimitField("pdfcwebgui.group.comparison", ContingentManager.USER_QUOTA_COMPARISONS, 100,
                                             () -> configMessages.getMsg("pdfcwebgui.user.quota.comparisons"), true, true,
                                                             3, 10, 50, 100));
        // The user quota selects mirror the group ones but are restricted to managers, so users
        // viewing their own account without manager permission do not see them.
        serverPluginManager.register(FieldDefinition.class, 
                                     new UserDiffLimitField("pdfcwebgui.group.comparison", ContingentManager.USER_QUOTA_HDD, 110,
                                             () -> configMessages.getMsg("pdfcwebgui.user.quota.hdd"), true, true, 10, 50,
                                                             100, 1000));
        serverPluginManager.register(FieldDefinition.class, 
                                     new UserDiffLimitField("pdfcwebgui.group.comparison", ContingentManager.USER_QUOTA_PAGES, 120,
                                             () -> configMessages.getMsg("pdfcwebgui.user.quota.pages"), true, true, 10, 50,
                                                             100, 500));


        // The migrator classes come from the optional setupwizard plugin, so they are registered
        // only when it is loaded; the migrator maps the persisted pdfcwebgui/viewoptions.string
        // value onto the view options field.
        if (serverPluginManager.isPluginLoaded("setupwizard"))
        {
            serverPluginManager.register(PersistenceUserFolderMigrator.class,
                                         new StringPersistenceValueToUserFieldMigrator(Paths.get("pdfcwebgui", "viewoptions.string"),
                                                                                       USERFIELD_PDFCWEBGUIVIEWOPTIONS));
        }

        // web sockets
        socketRegistry = new PollingObserverRegistry();
        // The connect and disconnect handlers and ComparisonServlet below receive the same
        // socketRegistry instance, and the listener in init queries that instance too.
        serverPluginManager.register(WebSocketEvent.class, new SessionPingHandler());
        serverPluginManager.register(WebSocketEvent.class, new ConnectEvent(socketRegistry));
        serverPluginManager.register(WebSocketEvent.class, new DisconnectEvent(socketRegistry));
        serverPluginManager.register(WebSocketEvent.class, new TitleChangedHandler());
        serverPluginManager.register(WebSocketEvent.class, new SettingUpdateHandler());
        serverPluginManager.register(WebSocketEvent.class, new VisibilityChangeHandler());

        serverPluginManager.register(IModule.class, new WebGuiModule());
        serverPluginManager.register(PluginServlet.class, new ComparisonServlet(socketRegistry));

        // the combined js files
        FileCombiner.CombinedFile jsFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
        // The client scripts are gathered into one combined file that is registered below as
        // pdfc.app.js for the remotegui module.
        jsFile.add(getClass().getResource("client/js/app.js"));
        jsFile.add(getClass().getResource("client/js/controller.js"));
        jsFile.add(getClass().getResource("client/js/scroller.js"));
        jsFile.add(getClass().getResource("client/js/mycomparisons.js"));
        jsFile.add(getClass().getResource("client/js/visibilitysettings.js"));
        jsFile.add(getClass().getResource("client/js/compare.js"));
        jsFile.add(getClass().getResource("client/js/factory.js"));
        jsFile.add(getClass().getResource("client/js/model.js"));
        jsFile.add(getClass().getResource("client/js/export.js"));
        jsFile.add(getClass().getResource("client/js/report.js"));
        jsFile.add(getClass().getResource("client/js/directives/dropzone.js"));
        jsFile.add(getClass().getResource("client/js/directives/descriptionarea.js"));
        jsFile.add(getClass().getResource("client/js/directives/passwordpanel.js"));
        jsFile.add(getClass().getResource("client/js/directives/multipasswordpanel.js"));
        jsFile.add(getClass().getResource("client/js/directives/userlist.js"));
        jsFile.add(getClass().getResource("client/js/directives/zoomer.js"));
        jsFile.add(getClass().getResource("client/js/directives/contingent.js"));

        // Attaches the client message bundle to the combined script, so the client texts are
        // delivered with the code.
        jsFile.addMessages(clientMessages);
        serverPluginManager.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", PDFC_APP_JS, jsFile));

        // The LESS theme sources are registered only when the theme plugin is loaded, while the
        // plain CSS below is always registered as defaulttheme.css.
        if (serverPluginManager.isPluginLoaded( "theme" ))
        {
            serverPluginManager.register(ThemeResource.class, new ThemeResource(100, "remotegui", getClass().getResource("client/css/pdfc.less")));
            serverPluginManager.register(ThemeResource.class, new ThemeResource(100, "remotegui", getClass().getResource("client/css/sprites.less")));
        }
        FileCombiner.CombinedFile cssFile = new FileCombiner.CombinedFile("text/css; charset=utf-8", new URL[0]);
        cssFile.add(getClass().getResource("client/css/pdfc.css"));
        serverPluginManager.register( CombinedFileDescription.class,
                new CombinedFileDescription("remotegui", 100, "defaulttheme.css", cssFile) );
    }

    /**
     * Returns true unless the given account is the current user, in which case it requires Users
     * and Groups manager permission. For example, a manager viewing another account gets true
     * without any check, and a user viewing their own account gets the result of the permission
     * check. A null account or no current user also gives true.
     */
    private static boolean isManagerAccessAllowed(UserAccount account)
    {
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        if (account != null && currentUser != null && Objects.equals(account.getID(), currentUser.getID()))
        {
            return SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER);
        }
        return true;
    }

    /**
     * Registers a user listener that applies a changed diff limit to comparisons that are already
     * open; it relies on socketRegistry having been set by registerExtension.
     */
    @Override
    public void init(ServerPluginManager serverPluginManager)
    {
        // apply a changed diff limit to the open comparisons of the user
        UserManager.getRecoveryEnabledInstance().registerListener(new UserEventAdapter()
        {
            @Override
            public void userAccountUpdated(UserAccount userBefore, UserAccount userAfter)
            {
                GUID guid = userAfter.getID();
                // Users without an open WebSocket connection have no comparisons to update, so the
                // event is ignored for them.
                if (!socketRegistry.hasConnection(guid))
                {
                    return;
                }
                Integer limitBefore = userBefore.getValue(USERFIELD_LIMIT_DIFFS);
                Integer limitAfter = userAfter.getValue(USERFIELD_LIMIT_DIFFS);
                // Objects.equals also treats two null limits as equal, so clearing a value that
                // was already unset does nothing.
                if (Objects.equals(limitBefore, limitAfter))
                {
                    return;
                }
                // Maps each connected state key of the user to the GUID of a persisted comparison;
                // an empty map means nothing needs updating.
                Map<String, GUID> userModels = socketRegistry.getStatesForGuid(guid);
                if (userModels.size() > 0)
                {
                    PersistenceFactory factory = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
                    for (Map.Entry<String, GUID> entry : userModels.entrySet())
                    {
                        try
                        {
                            // Loads the result model of each open comparison; entries with no
                            // result model are skipped.
                            ResultModel resultModel = factory.getPersistenceSystemAccess(entry.getValue()).getResult();
                            if (resultModel != null)
                            {
                                Settings settings = resultModel.getSettings();
                                // Writes the new limit under the DIFF_LIMIT setting name and then
                                // sets the changed settings back on the model.
                                settings.setSetting(limitAfter, ResultModelUpdater.DIFF_LIMIT.name());
                                resultModel.setSetting(settings);
                            }
                        }
                        catch (IOException e)
                        {
                            // A failure on one comparison is logged, and the loop goes on with the
                            // remaining comparisons.
                            LOGGER.error(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    public void reset()
    {

    }

    /**
     * {@inheritDoc}
     */
    public void restart()
    {

    }

    /**
     * Panel of the comparison settings of a user.
     */
    static class UserComparisonPanel extends FieldPanelDefinition
    {

        public UserComparisonPanel( UserAccountType userAccountType )
        {
            // The panel is keyed by the account type's name, so each registered instance applies
            // to exactly one account type.
            super( Type.user, userAccountType.name(), "pdfcwebgui.group.comparison", 150, true, false);
        }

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
     * Select field for a numeric user value whose stored form is a JSON SelectOption; it offers
     * the sorted presets plus custom values, can be limited to managers, and can optionally offer
     * an empty undefined choice.
     */
    static class UserDiffLimitField extends SelectUserFieldDefinition<Integer>
    {

        private int[] presetValues;

        private Supplier<String> labelSupplier;

        private boolean restrictToManagers;

        private boolean allowUndefined;

        /**
         * Sorts the preset array in place, so the options in createSelectOptions appear in
         * ascending order whatever order the caller passed them in.
         */
        private UserDiffLimitField(String groupKey, Field<? extends Number> field, int order, Supplier<String> labelSupplier,
                                   boolean restrictToManagers, boolean allowUndefined, int... presetValues)
        {
            super(groupKey, field.getKey(), order);
            this.labelSupplier = labelSupplier;
            this.restrictToManagers = restrictToManagers;
            this.allowUndefined = allowUndefined;
            Arrays.sort(presetValues);
            this.presetValues = presetValues;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean allowsCustomValue()
        {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SelectFieldValue getFieldValue(UserAccount userInfo)
        {
            // The stored value is a JSON SelectOption, so its value part is extracted first; if
            // the JSON cannot be parsed, the error is logged and the raw string is used.
            SelectFieldValue value = super.getFieldValue(userInfo);
            String val = value.getValue();
            if (val != null)
            {
                try
                {
                    // it does not matter if this is for user or group. It is only to extract the value
                    SelectOption option = new Json().fromJson(val, SelectOption.class);
                    val = option.getValue();
                }
                catch (RuntimeException e)
                {
                    // value is invalid, keep the raw value
                    PDFCWebGuiServerPlugin.LOGGER.error(e);
                }
            }
            // Decides whether the value shows in the preview. With allowUndefined, any non-empty
            // value shows, including "-1". Without it, a value starting with "-" is hidden, so
            // "500" shows and "-1" (unlimited) does not. A null value is never shown.
            boolean visibleInPreview = false;
            if (val != null)
            {
                if (allowUndefined)
                {
                    visibleInPreview = !val.isEmpty();
                }
                else
                {
                    visibleInPreview = !val.startsWith("-");
                }
            }
            value.setVisibleInPreview(visibleInPreview);
            return value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SelectOption getValue(UserAccount object)
        {
            // Turns the stored Integer into an option. If the value is null, it becomes the empty
            // undefined option when allowUndefined is set and the field default otherwise (for the
            // diff limit, "1000"). Any negative value is collapsed to "-1" with the unlimited
            // label; for example, -5 becomes "-1".
            Integer val = null;
            UserField<Integer> field = UserManager.getRecoveryEnabledInstance().getField(getFieldKey());
            if (object != null)
            {
                val = object.getValue(field);
            }
            if (val == null && allowUndefined)
            {
                return new SelectOption("", configMessages.getMsg("pdfcwebgui.difflimit.undefined"));
            }
            if (val == null)
            {
                val = field.getDefaultValue();
                return new SelectOption(val.toString(), val.toString());
            }
            else if (val < 0)
            {
                return new SelectOption("-1", configMessages.getMsg("pdfcwebgui.difflimit.unlimited"));
            }
            return new SelectOption(val.toString(), val.toString());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isAvailable(UserAccount user)
        {
            // Only fields built with restrictToManagers apply the manager check; all other fields
            // are always available.
            return restrictToManagers ? isManagerAccessAllowed(user) : true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SelectOptionResult getOptions(UserAccount currentUser, String searchTerm, int offset, int max)
        {
            // Delegates to the shared option builder with this field's sorted presets and its
            // undefined setting.
            return createSelectOptions(searchTerm, presetValues, allowUndefined);
        }

        /**
         * Parses the JSON select option to the limit value.
         */
        public Integer parseValue(String value)
        {
            // Returns null for an empty or undefined value and -1 for any negative value; invalid
            // input raises a ClientMessageException that includes the label.
            return parseDiffLimit(value, labelSupplier);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel()
        {
            return labelSupplier.get();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object convertFromString(String value)
        {
            // The conversion from a string uses the same parsing and error rules as parseValue.
            return parseValue(value);
        }
    }
    
    /**
     * Group variant of UserDiffLimitField. It has no manager restriction, takes its preview
     * visibility from a constructor flag, and reads an unset value as unlimited when undefined is
     * not allowed.
     */
    static class GroupDiffLimitField extends SelectGroupFieldDefinition<Integer>
    {

        private int[] presetValues;

        private Supplier<String> labelSupplier;

        private boolean visibleInPreview;

        private boolean allowUndefined;

        private GroupDiffLimitField(String groupKey, Field<? extends Number> field, int order, Supplier<String> labelSupplier,
                                   boolean visibleInPreview, boolean allowUndefined, int... presetValues)
        {
            super(groupKey, field.getKey(), order);
            this.labelSupplier = labelSupplier;
            this.visibleInPreview = visibleInPreview;
            this.allowUndefined = allowUndefined;
            Arrays.sort(presetValues);
            this.presetValues = presetValues;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean allowsCustomValue()
        {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SelectFieldValue getFieldValue(UserGroupInfo userInfo)
        {
            SelectFieldValue value = super.getFieldValue(userInfo);
            String val = value.getValue();
            if (val != null)
            {
                try
                {
                    // it does not matter if this is for user or group. It is only to extract the value
                    SelectOption option = new Json().fromJson(val, SelectOption.class);
                    val = option.getValue();
                }
                catch (RuntimeException e)
                {
                    // value is invalid, keep the raw value
                    PDFCWebGuiServerPlugin.LOGGER.error(e);
                }
            }
            // The value shows in the preview only when the flag is set and the value is non-empty,
            // so an undefined "" is hidden while "-1" is shown.
            value.setVisibleInPreview(visibleInPreview && val != null && !val.isEmpty());
            return value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SelectOption getValue(UserGroupInfo object)
        {
            Integer val = null;
            if (object != null)
            {
                val = object.getValue(UserGroupManager.getRecoveryEnabledInstance().getField(getFieldKey()));
            }
            if (val == null && allowUndefined)
            {
                return new SelectOption("", configMessages.getMsg("pdfcwebgui.difflimit.undefined"));
            }
            // Unlike the user field, a null value here falls back to unlimited rather than to a
            // field default.
            if (val == null || val < 0)
            {
                return new SelectOption("-1", configMessages.getMsg("pdfcwebgui.difflimit.unlimited"));
            }
            return new SelectOption(val.toString(), val.toString());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SelectOptionResult getOptions(UserGroupInfo value, String searchTerm, int offset, int limit)
        {
            return createSelectOptions(searchTerm, presetValues, allowUndefined);
        }

        /**
         * Parses the JSON select option to the limit value.
         */
        public Integer parseValue(String value)
        {
            return parseDiffLimit(value, labelSupplier);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel()
        {
            return labelSupplier.get();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object convertFromString(String value)
        {
            return parseValue(value);
        }
    }

    /**
     * Panel of the quota settings of a group.
     */
    static class GroupQuotaPanel extends FieldPanelDefinition
    {

        public GroupQuotaPanel(String groupType)
        {
            // Group panel keyed by the group type name, using the quota group key that the group
            // quota fields above reference.
            super(Type.group, groupType, "pdfcwebgui.group.quota.group", 150, true, true);
        }

        @Override
        public String getDisplayName()
        {
            return configMessages.getMsg( "pdfcwebgui.group.quota");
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

    /**
     * Builds the option list: the empty undefined option if it is allowed, then the presets, then
     * "-1" for unlimited. A search term that matches no option exactly is treated as a custom
     * number: a negative number replaces the whole list with a single unlimited option, text that
     * is not an int returns the full list unfiltered, and any other number is added first. A
     * non-empty term then filters the options by prefix.
     */
    private static SelectOptionResult createSelectOptions(String searchTerm, int[] presetValues, boolean allowUndefined)
    {
        List<SelectOption> options = new ArrayList<>();
        if(allowUndefined) {
            options.add(new SelectOption("", configMessages.getMsg("pdfcwebgui.difflimit.undefined")));
        }
        for (int value : presetValues)
        {
            options.add(new SelectOption(Integer.toString(value), Integer.toString(value)));
        }
        options.add(new SelectOption("-1", configMessages.getMsg("pdfcwebgui.difflimit.unlimited")));


        // Example with presets 100 to 2000: the term "1" matches no option exactly, so "1" is
        // added first and the prefix filter keeps "1", "100" and "1000", plus any label starting
        // with "1".
        if (options.stream().filter(option -> option.getLabel().equals(searchTerm) || option.getValue().equals(searchTerm)).findFirst().isPresent() == false)
        {
            try
            {
                // A null, empty or too-large term throws NumberFormatException here, and the
                // unfiltered list is returned, so the prefix filter below never sees a null term.
                // With allowUndefined, an empty term already matches the undefined option exactly
                // and skips this block.
                int value = Integer.parseInt(searchTerm);
                if (value < 0)
                {
                    options.clear();
                    // The option keeps the negative value the user typed, and parseDiffLimit later
                    // maps any negative value to -1.
                    options.add(new SelectOption(searchTerm, configMessages.getMsg("pdfcwebgui.difflimit.unlimited")));
                    return new SelectOptionResult(options.size(), options);
                }
            }
            catch (NumberFormatException e)
            {
                return new SelectOptionResult(options.size(), options);
            }
            options.add(0, new SelectOption(searchTerm, searchTerm));
        }
        // Example: the term "-1" matches the unlimited option exactly, skips the block above and
        // is then narrowed by prefix to the options starting with "-1".
        if (!searchTerm.isEmpty())
        {
            options = options.stream().filter(option -> option.getLabel().startsWith(searchTerm) || option.getValue().startsWith(searchTerm))
                    .collect(Collectors.toList());
        }

        return new SelectOptionResult(options.size(), options);
    }

    /**
     * Converts a stored JSON SelectOption to the limit: a null or empty string, or an empty option
     * value, gives null (undefined), a non-negative int is returned as it is, and any negative int
     * becomes -1.
     */
    private static Integer parseDiffLimit(String value, Supplier<String> labelSupplier)
    {
        if (StringFunctions.isEmpty(value))
        {
            return null;
        }
        SelectOption option = new Json().fromJson(value, SelectOption.class);
        try
        {
            if(StringFunctions.isEmpty(option.getValue())) {
                return null;
            }
            Integer intValue = Integer.valueOf(option.getValue());
            if (intValue >= 0)
            {
                return intValue;
            }
            return -1;
        }
        catch (NumberFormatException ex)
        {
            // The value is not an int. If BigDecimal accepts it, as with "3000000000", the user
            // gets the too-large message; anything else, such as "abc", gets the format error.
            // Both messages include the field label and the raw value.
            try
            {
                // a valid number that does not fit into an int
                new BigDecimal(option.getValue());
                throw new ClientMessageException(
                        configMessages.getMsg("pdfcwebgui.difflimit.toolarge", labelSupplier.get(), option.getValue()));
            }
            catch (NumberFormatException ex2)
            {
                throw new ClientMessageException(
                        configMessages.getMsg("pdfcwebgui.difflimit.formaterror", labelSupplier.get(), option.getValue()));
            }
        }
    }
}
