/*
 * Registers the PDF comparison server's setup wizard contributions with the plugin manager when
 * extensions are registered, and removes proxy settings again on uninstall. Unless the core plugin
 * is the standalone variant, it adds a license step with a trial-key fallback and a system
 * permission step. If the webserver plugin is loaded, it also adds web server setup and update
 * steps and a PAM listener. Independently, when the remotegui plugin is loaded, it publishes the
 * translated messages as a combined JavaScript file. One proxy metadata object is shared by the
 * web server steps and the uninstall cleanup.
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

@PluginInfo(id = "pdfcsetupwizard", version = "26.4.321", dependencies = "setupwizard;pdfc", optionalDependencies = "remotegui;webserver", group = "system", flags = "core")
public class PDFCSetupWizardPlugin implements ServerPlugin {

  /**
   * Created once per plugin instance so that the web server step, its configuration updater and
   * the uninstall remover all read and write the same proxy metadata.
   */
  private final ProxySetupMetaDataInConfigurationIO proxySetupMetaData = new ProxySetupMetaDataInConfigurationIO();
  /**
   * Set in registerExtension before any step is added; addSetupStep dereferences it, so it is null
   * until then.
   */
  private ServerPluginManager                       pluginManager;

  /**
   * The message provider
   */
  public static final I18nMessages                   MSG                = new I18nMessages(
                                                                                           "com.inet.pdfc.setupwizard.steps.i18n.Translations",
                                                                                           PDFCSetupWizardPlugin.class);

  @Override
  public void init( ServerPluginManager spm ) {
    // not used
  }

  @Override
  public void registerExtension( ServerPluginManager spm ) {
    pluginManager = spm;

    // The license, permission, web server and PAM contributions are all skipped when the core
    // plugin id is exactly "pdfc.standalone".
    if (!"pdfc.standalone".equals(spm.getCorePluginId())) { //$NON-NLS-1$
      addSetupStep(new PDFCLicenseStep(new LicenseStepConfigChecker(), new TrialLicenseKeyProvider() {
        @Override
        public String tryToDownloadTrialLicenseKey() {
          try {
            // Any IOException is logged as two warnings (message, then exception), and null is
            // returned to the license step instead of a key.
            return PDFCLicenseChecker.requestTrialKeyAndWait(true);
          } catch (IOException e) {
            SetupLogger.LOGGER.warn("Cannot load a trial license");
            SetupLogger.LOGGER.warn(e);
            return null;
          }
        }
      }));

      // Reuses the "comparisongui" permission if it already exists, or creates it.
      addSetupStep(new SystemPermissionInitStep(Permission.valueOfExistingOrCreate("comparisongui")));
      if (spm.isPluginLoaded("webserver")) { //$NON-NLS-1$
        // create steps which can save the proxy config
        PortChecker portChecker = new PortChecker();
        ProxyConnectionRecognizer recognizer = new ProxyConnectionRecognizer();

        WebServerStepInitialConfigurationCreator creator = new WebServerStepInitialConfigurationCreator(recognizer,
                                                                                                        "pdfc"); //NON-NLS
        // The same PortChecker instance is handed to both the updater and the web server step.
        WebServerStepConfigurationUpdater updater = new WebServerStepConfigurationUpdater(creator,
                                                                                          proxySetupMetaData,
                                                                                          portChecker);
        // Computed once and shared by the new-installation and update web server steps.
        Path basePath = getBaseDirectoryPath();
        addSetupStep(new DefaultWebServerStep(basePath, portChecker, updater, proxySetupMetaData));
        addSetupStep(new DefaultUpdateWebServerStep(basePath));

        //execute PAM-setup
        spm.register(SetupStepsExecutionListener.class, new PamExecutionListener(new ShadowFileChecker(), "pdfc",
                                                                                 "pdfc-server"));

      }
    }

    // Checked outside the standalone branch, so the script is registered for every core plugin id
    // whenever remotegui is loaded.
    if (spm.isPluginLoaded("remotegui")) { //$NON-NLS-1$
      // Starts with no source URLs, so the file's content is only the messages added on the next
      // line.
      FileCombiner.CombinedFile file = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]); //$NON-NLS-1$
      file.addMessages(MSG);
      CombinedFileDescription webFileDescription = new CombinedFileDescription("remotegui", "setupWizardCore.js", file); //$NON-NLS-1$ //$NON-NLS-2$
      spm.register(CombinedFileDescription.class, webFileDescription);
    }
  }

  /**
   * Works only after registerExtension has stored the plugin manager.
   */
  private void addSetupStep( SetupStep<?> setupStep ) {
    pluginManager.register(SetupStep.class, setupStep);
  }

  /**
   * Determines the base directory path
   *
   * @return The path to the base directory
   */
  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "No user input is used" )
  private @Nonnull Path getBaseDirectoryPath() {
    ResourceFile baseDirectory = BaseLocator.getBaseDirectory();
    // Uses the located directory only when it is file-based; otherwise Paths.get("") plus
    // toAbsolutePath yields the current working directory, e.g. /opt/app if the process was
    // started there.
    return Paths.get(baseDirectory instanceof FileResourceFile ? baseDirectory.getAbsolutePath() : "").toAbsolutePath();
  }

  @Override
  public void reset() {
    // not used
  }

  @Override
  public void restart() {
    // not used
  }

  @Override
  public void uninstall( boolean isFullUninstall ) {
    // Uses the same base path logic and metadata object as the setup steps, and runs whether or
    // not isFullUninstall is true.
    new DefaultProxySettingsAndResourcesRemover().removeProxySettingsAndResourcesIfNeeded(getBaseDirectoryPath(),
                                                                                          proxySetupMetaData);
  }
}
