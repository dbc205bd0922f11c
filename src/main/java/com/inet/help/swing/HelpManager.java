package com.inet.help.swing;

import com.inet.annotations.InternalApi;
import com.inet.plugin.ServerPluginManager;

import java.awt.Component;
import java.util.Locale;

import javax.swing.ImageIcon;

/**
 * Manager of Help Viewer, must be used instead of HelpViewer
 *
 */
@InternalApi
public class HelpManager {
    private static HelpViewer helpViewer;
    public static ImageIcon icon;
    public static Locale helpLocale = Locale.ENGLISH;

    private HelpManager() {
    }

    /**
     * Show an help page base on id
     *
     * @param id element
     */
    public static void showHelp(String id, Component component) {
        // Uses the JVM default locale, not helpLocale, so this may replace the cached viewer.
        showHelp(id, component, Locale.getDefault());
    }

    /**
     * Show an help page base on id and locale
     *
     * @param id element
     */
    public static void showHelp(String id, Component component, Locale locale) {
        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();

        // sanity check, a meaningful help is only possible if we have a serverplugin and plugin manager
        if (serverPluginManager.getState() != ServerPluginManager.ServerPluginManagerState.INIT) {
            HelpViewer.logger.info("Help: PluginManager not init");
            return;
        }

        // and again, a help viewer requires the help plugin
        if (!serverPluginManager.isPluginLoaded("help")) {
            HelpViewer.logger.info("Help: help plugin not loaded");
            return;
        }

        try {
            // Compared by reference, so a different Locale object, even one equal to the current,
            // rebuilds the viewer; the first call always builds it.
            if (helpViewer == null || locale != helpLocale) {
                helpLocale = locale;
                createViewer();
            }

            helpViewer.showHelp(id, component);
        } catch (Throwable e) {
            HelpViewer.logger.error(e);
            // Logged here, then rethrown so the caller still sees the failure.
            throw e;
        }
    }

    private static void createViewer() {
        helpViewer = new HelpViewer(helpLocale);
    }
}
