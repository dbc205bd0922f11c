/*
 * Registers the product's setup wizard steps, a listener and translations with the plugin manager
 * when the plugin registers its extensions. registerExtension stores the manager first, because
 * addStep registers every step through it. Outside the standalone core it adds a license step and
 * a permission init step. When the web server plugin is loaded, it also adds web server install
 * and update steps and a PAM execution listener. The proxy metadata field is shared between those
 * web server steps and uninstall, and both resolve paths against the directory from
 * getBaseDirectoryPath.
 */
package com.inet.pdfc.setupwizard;

import com.inet.classloader.BaseLocator;
import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.pdfc.setupwizard.steps.license.PDFCLicenseStep;
import com.inet.permissions.Permission;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation.DefaultWebServerStep;
import com.inet.setupwizard.basicsteps.defaultwebserver.uninstaller.DefaultProxySettingsAndResourcesRemover;
import com.inet.setupwizard.basicsteps.defaultwebserver.update.DefaultUpdateWebServerStep;
import com.inet.setupwizard.basicsteps.license.LicenseStepConfigChecker;
import com.inet.setupwizard.basicsteps.license.TrialLicenseKeyProvider;
import com.inet.setupwizard.basicsteps.pam.PamExecutionListener;
import com.inet.setupwizard.basicsteps.pam.ShadowFileChecker;
import com.inet.setupwizard.basicsteps.permissions.init.SystemPermissionInitStep;
import com.inet.setupwizard.basicsteps.webserver.ProxyConnectionRecognizer;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepConfigurationUpdater;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepInitialConfigurationCreator;
import com.inet.shared.servlet.PortChecker;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Plugin for the setup wizard of PDFC. The plugin adds some specific steps for PDFC
 */
@PluginInfo(id = PDFCSetupWizardPlugin.ID, version = "26.10.216", dependencies = "setupwizard;pdfc", //
        optionalDependencies = "remotegui;webserver" //
        , group = "system", flags = "core") //
public class PDFCSetupWizardPlugin implements ServerPlugin {

    static final String ID = "pdfcsetupwizard";

    /**
     * A single instance is passed to the configuration updater, the web server step and the
     * uninstall remover, so all of them read and write the same proxy setup metadata.
     */
    private final ProxySetupMetaDataInConfigurationIO proxySetupMetaData = new ProxySetupMetaDataInConfigurationIO();

    /**
     * Assigned only in registerExtension, so addStep must not be called before that assignment.
     */
    private ServerPluginManager pluginManager;

    /**
     * Needed to get the translations
     */
    public final static I18nMessages MSG = new I18nMessages("com.inet.pdfc.setupwizard.steps.i18n.Translations", PDFCSetupWizardPlugin.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager pluginManager) {
        // Must come before the addStep calls below, since addStep registers through this field.
        this.pluginManager = pluginManager;

        // when starting standalone the steps should never be added
        if (!"pdfc.standalone".equals(pluginManager.getCorePluginId())) {
            // The trial key provider logs two warnings on IOException and returns null instead of
            // propagating it, so the step receives null when no trial key could be obtained.
            addStep(new PDFCLicenseStep(new LicenseStepConfigChecker(), new TrialLicenseKeyProvider() {
                @Override
                public String tryToDownloadTrialLicenseKey() {
                    try {
                        return PDFCLicenseChecker.requestTrialKeyAndWait(true);
                    } catch (IOException e) {
                        SetupLogger.LOGGER.warn("Cannot load a trial license");
                        SetupLogger.LOGGER.warn(e);
                    }
                    return null;
                }

            }));
            addStep(new SystemPermissionInitStep(Permission.valueOfExistingOrCreate("comparisongui")));

            // The web server steps and the PAM listener are registered only when the optional web
            // server plugin is present, which keeps this plugin usable without it.
            if (pluginManager.isPluginLoaded("webserver")) {
                // The same PortChecker instance is handed to both the configuration updater and
                // the install step.
                PortChecker portChecker = new PortChecker();
                ProxyConnectionRecognizer proxyRecognizer = new ProxyConnectionRecognizer();
                WebServerStepInitialConfigurationCreator configurationCreator = new WebServerStepInitialConfigurationCreator(proxyRecognizer, "pdfc");
                WebServerStepConfigurationUpdater configurationUpdater =
                        new WebServerStepConfigurationUpdater(configurationCreator, proxySetupMetaData, portChecker);

                // Computed once and passed to both the install and the update step, so both work
                // on the same directory.
                Path basePath = getBaseDirectoryPath();

                addStep(new DefaultWebServerStep(basePath, portChecker, configurationUpdater, proxySetupMetaData));
                addStep(new DefaultUpdateWebServerStep(basePath));

                pluginManager.register(SetupStepsExecutionListener.class, new PamExecutionListener(new ShadowFileChecker(), "pdfc", "pdfc-server"));
            }
        }

        // add the messages to the remote gui core messages but only when the remote gui is loaded
        if (pluginManager.isPluginLoaded("remotegui")) {
            // The combined file starts with no source URLs, so its only content is the messages
            // added on the next line.
            FileCombiner.CombinedFile file = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
            file.addMessages(MSG);
            CombinedFileDescription description = new CombinedFileDescription("remotegui", "setupWizardCore.js", file);
            pluginManager.register(CombinedFileDescription.class, description);
        }
    }

    private void addStep(SetupStep<?> step) {
        pluginManager.register(SetupStep.class, step);
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
    @Nonnull
    private Path getBaseDirectoryPath() {
        // Only a FileResourceFile yields a usable file system path. Any other resource type falls
        // back to an empty string.
        ResourceFile baseDir = BaseLocator.getBaseDirectory();
        String basePathAsString;
        if (baseDir instanceof FileResourceFile) {
            basePathAsString = baseDir.getAbsolutePath();
        } else {
            // fallback to use current working directory
            basePathAsString = "";
        }
        // Paths.get("") resolved with toAbsolutePath gives the current working directory, so the
        // fallback never returns a relative path.
        return Paths.get(basePathAsString).toAbsolutePath();
    }

    @Override
    public void init(ServerPluginManager pluginManager) {
        // not needed here
    }

    @Override
    public void reset() {
        // not needed here
    }

    @Override
    public void restart() {
        // not needed here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void uninstall(boolean isFullUninstall) {
        DefaultProxySettingsAndResourcesRemover removeProxySettingsAndResources = new DefaultProxySettingsAndResourcesRemover();
        // Recomputes the base directory the same way as registerExtension, so removal targets the
        // directory the web server steps were set up with, together with the shared proxy
        // metadata.
        removeProxySettingsAndResources.removeProxySettingsAndResourcesIfNeeded(getBaseDirectoryPath(), proxySetupMetaData);
    }
}
