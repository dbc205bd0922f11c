/*
 * Plugin entry point for the desktop comparison GUI, driven by the plugin manager through its
 * callbacks. preInit runs first: it limits which plugins may load and registers the notification
 * dispatcher, which getSwingNotificationDispatcher later hands out, so that getter returns null
 * before preInit. registerExtension contributes persistence and configuration structure only when
 * this plugin is the core or no "pdfcserver" plugin is loaded. init starts the GUI on the Swing
 * event thread only when this plugin is the core plugin.
 */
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

import javax.swing.SwingUtilities;

/**
 * The plugin implementation
 */
@PluginInfo(id = PDFCGuiPlugin.PLUGIN_ID, dependencies = "pdfc;htmlengine", optionalDependencies = "filter.regex", //
        version = "24.4.338", internal = "TableLayout.jar;VividSwingAnimations.jar;inetswingcore.jar", //
        flags = "core", group = "applications;comparisons")
public class PDFCGuiPlugin implements CoreServerPlugin, ServerPlugin {
    /**
     * Compared against the manager's core plugin id to decide whether this plugin runs as the
     * standalone application.
     */
    public static final String PLUGIN_ID = "pdfc.gui";

    /**
     * Set in preInit; shared with callers through getSwingNotificationDispatcher.
     */
    private GuiNotificationDispatcher notificationDispatcher;

    static {
        // Runs once when the class loads, so the default configuration name is set before any
        // plugin callback reads it.
        ConfigurationManager.NAME_DEFAULT = "i-net PDFC";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer container ) {
        // add the tree entries only in the core
        if( PLUGIN_ID.equals( ServerPluginManager.getInstance().getCorePluginId() ) ) {
            // register an empty page that is hidden from the table of contents
            container.add( new HelpProviderNeverInToC( "stub", -1 ) {
                @Override
                public boolean isVisible( HelpPage node ) {
                    // Every node reached through this provider is marked hidden from the table of
                    // contents but still reported visible, so the page stays reachable.
                    node.setShowInToc( false );
                    return true;
                }
            } );

            // Registers the "pdfcgui" help tree with a null permission.
            container.add( new HelpProviderImpl( "pdfcgui", 1, ( Permission ) null ) {
            } );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // register only if core or if the server plugin is not loaded
        if( PLUGIN_ID.equals( spm.getCorePluginId() ) || !spm.isPluginLoaded( "pdfcserver" ) ) {
            // Registered only when this GUI is the core or no server plugin is loaded, so the GUI
            // persistence and configuration structure are not registered alongside a loaded server
            // plugin's.
            spm.register( PersistenceFactory.class, new GuiPersistenceFactory() );
            spm.register( ConfigStructureProvider.class, new PluginConfigStructure() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm ) {
        if( PLUGIN_ID.equals( spm.getCorePluginId() ) ) {
            // Command-line arguments are read here, on the calling thread, and captured for the
            // deferred startup.
            String[] args = CoreServerPlugin.Start.getArgs();

            // Startup is built later on the Swing event dispatch thread, as Swing components
            // require.
            SwingUtilities.invokeLater( () -> new Startup( args, this ) );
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
    @Override
    public RecoveryLauncher getRecoveryLauncher() {
        // No recovery launcher is provided.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean startWithProcessStarter() {
        // The application is not started through the process starter.
        return false;
    }

    @Override
    public String getDefaultConfig() {
        // Default configuration path used when no other is chosen.
        return "User/i-net PDFC";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preInit( ServerPluginDescription spd ) {
        ServerPluginManager instance = ServerPluginManager.getInstance();
        // String.matches must match the whole id, case-insensitively; for example "filter.regex"
        // and "pdfc" pass, while "pdfcserver" fails because "pdfc" is not followed by ".*".
        instance.setPluginFilter( desc -> desc.getId().matches( "(?i)filter.*|parser.*|analysis.*"
                + "|help|ocr.*|pdfc|pdfc.gui|reporting|inetcore|configuration|jpeg2000|htmlengine" ) );

        // register the notification dispatcher
        notificationDispatcher = new GuiNotificationDispatcher();
        // Registered with the manager so other plugins receive the same dispatcher instance that
        // this plugin keeps.
        instance.register( NotificationDispatcher.class, notificationDispatcher );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ApplicationDescription getApplicationDescription() {
        // A new anonymous description is created on each call; only the name and version are
        // overridden.
        return new InetApplicationDescription() {
            /**
             * {@inheritDoc}
             */
            @Override
            public String getApplicationName() {
                return "Sample PDFC";
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Version getVersion() {
                return new Version( "24.4.338 (2024-08-28)" );
            }
        };
    }

    public GuiNotificationDispatcher getSwingNotificationDispatcher() {
        return notificationDispatcher;
    }
}
