package com.inet.pdfc.gui.plugin;

import com.inet.config.ConfigurationManager;
import com.inet.config.recovery.RecoveryLauncher;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.notification.NotificationDispatcher;
import com.inet.pdfc.Startup;
import com.inet.pdfc.gui.configuration.structure.PluginConfigStructure;
import com.inet.pdfc.gui.notification.GuiNotificationDispatcher;
import com.inet.pdfc.gui.persistence.GuiPersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.permissions.Permission;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.CoreServerPlugin;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.InetApplicationDescription;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.help.HelpProviderNeverInToC;
import com.inet.shared.utils.Version;

import javax.annotation.Nonnull;
import javax.swing.SwingUtilities;

@PluginInfo(id = PDFCGuiPlugin.PLUGIN_ID, dependencies = "pdfc;htmlengine", optionalDependencies = "filter.regex",
        group = "applications;comparisons", version = "24.10.284", flags = "core",
        internal = "TableLayout.jar;VividSwingAnimations.jar;inetswingcore.jar")
public class PDFCGuiPlugin implements CoreServerPlugin, ServerPlugin {

    /**
     * The plugin id
     */
    public static final String PLUGIN_ID = "pdfc.gui";

    private GuiNotificationDispatcher swingNotificationDispatcher;

    static {
        // Runs once when the class is initialized, so the default name is set before any of the
        // plugin callbacks below can run.
        ConfigurationManager.NAME_DEFAULT = "i-net PDFC";
    }

    /**
     * Add the resource bundles and help
     */
    @Override
    public void registerHelp(HelpProviderContainer helpProviderContainer) {
        // help for the UI is added only if this is the core plugin or the server plugin is not loaded, as the
        // extensions are; the stubbed help is hidden
        ServerPluginManager spm = ServerPluginManager.getInstance();
        if (PLUGIN_ID.equals(spm.getCorePluginId()) || !spm.isPluginLoaded("pdfcserver")) {
            // The overridden isVisible always hides the page from the table of contents and
            // returns false, so stub pages are never listed.
            helpProviderContainer.add(new HelpProviderNeverInToC("stub", -1) {
                @Override
                public boolean isVisible(@Nonnull HelpPage page) {
                    page.setShowInToc(false);
                    return false;
                }
            }, new String[0]);
        }
        if (PLUGIN_ID.equals(spm.getCorePluginId()) || !spm.isPluginLoaded("pdfcserver")) {
            helpProviderContainer.add(new HelpProviderImpl("pdfcgui", 1, new Permission[] { null }) {
            }, new String[0]);
        }
    }

    @Override
    public void registerExtension(ServerPluginManager serverPluginManager) {
        // Either condition is enough. As core plugin the GUI registers both providers even when
        // pdfcserver is loaded.
        if (PLUGIN_ID.equals(serverPluginManager.getCorePluginId()) || !serverPluginManager.isPluginLoaded("pdfcserver")) {
            // these extensions must be registered by the PDFCServerPlugin if server and gui is in the same process
            serverPluginManager.register(PersistenceFactory.class, new GuiPersistenceFactory());
            serverPluginManager.register(ConfigStructureProvider.class, new PluginConfigStructure());
        }
    }

    @Override
    public void init(ServerPluginManager serverPluginManager) {
        // The UI is only started when this plugin is the core plugin. invokeLater builds Startup
        // on the Swing event dispatch thread after init has returned.
        if (PLUGIN_ID.equals(serverPluginManager.getCorePluginId())) {
            String[] args = Start.getArgs();
            SwingUtilities.invokeLater(() -> new Startup(args, this));
        }
    }

    @Override
    public void reset() {
        // nothing to reset
    }

    @Override
    public void restart() {
        // restart not needed, nothing is done during init except the start of the UI
    }

    @Override
    public RecoveryLauncher getRecoveryLauncher() {
        return null;
    }

    @Override
    public boolean startWithProcessStarter() {
        return false;
    }

    @Override
    public String getDefaultConfig() {
        return "User/i-net PDFC";
    }

    @Override
    public void preInit(ServerPluginDescription description) {

        // restrict the plugins that are loaded for the GUI
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // matches() needs the whole id to match one alternative, and (?i) makes every alternative
        // case-insensitive. "PDFC" passes, but "pdfcserver" is filtered out.
        spm.setPluginFilter(desc -> desc.getId().matches(
                "(?i)filter.*|parser.*|analysis.*|help|ocr.*|pdfc|pdfc.gui|reporting|inetcore|configuration|jpeg2000|htmlengine"));

        // use the synchron SWING NotificationDispatcher
        swingNotificationDispatcher = new GuiNotificationDispatcher();
        // The same instance is kept in the field so that getSwingNotificationDispatcher returns
        // exactly what was registered here.
        spm.register(NotificationDispatcher.class, swingNotificationDispatcher);
    }

    /**
     * Get the i-net plug-in application description
     * 
     * @return ApplicationDescription
     */
    @Override
    public ApplicationDescription getApplicationDescription() {
        return new InetApplicationDescription() {
            @Override
            public String getApplicationName() {
                return "i-net PDFC";
            }

            @Override
            public Version getVersion() {
                return new Version("24.10.284 (2025-01-18)");
            }
        };
    }

    /**
     * Returns the notification {@link NotificationDispatcher} of this plugin. If no notification feedback is
     * needed please retrieve the {@link NotificationDispatcher} instead from the {@link ServerPluginManager}.
     *
     * @return the {@link GuiNotificationDispatcher}
     */
    public GuiNotificationDispatcher getSwingNotificationDispatcher() {
        // Null until preInit has run.
        return swingNotificationDispatcher;
    }

}
