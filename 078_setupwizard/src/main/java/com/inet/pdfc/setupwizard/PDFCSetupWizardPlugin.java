/*
 * Registers this product's setup wizard contributions with the server plugin manager.
 * registerExtension stores the manager first. Unless the core plugin is the standalone variant, it
 * then adds a license step and a system permission step. When the webserver plugin is present, it
 * also adds web server setup and update steps and a PAM execution listener. With remotegui present
 * it adds translated messages to the wizard's client script, and in every case it registers the
 * plugin activation rules for migrations. uninstall reuses the same proxy metadata object and base
 * directory lookup to remove proxy settings written during web server setup.
 */
package com.inet.pdfc.setupwizard;

import com.inet.classloader.BaseLocator;
import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.pdfc.setupwizard.steps.license.PDFCLicenseStep;
import com.inet.pdfc.setupwizard.steps.plugin.PDFCPluginActivationInformation;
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
import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;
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
 * Plugin metadata: remotegui and webserver are only optional dependencies, so registerExtension
 * checks isPluginLoaded before registering anything that relies on them.
 */
@SuppressWarnings("restriction")
@PluginInfo( id = "pdfcsetupwizard", version = "25.10.415", dependencies = "setupwizard;pdfc",
            optionalDependencies = "remotegui;webserver", group = "system", flags = "core")
public class PDFCSetupWizardPlugin implements ServerPlugin
{
    /**
     * A single proxy metadata store is shared by the web server step, its configuration updater
     * and the uninstall cleanup, so all three work on the same setup metadata.
     */
    private final ProxySetupMetaDataInConfigurationIO proxySetupMetaData = new ProxySetupMetaDataInConfigurationIO();

    /**
     * Set at the start of registerExtension; registerStep dereferences it, so steps can only be
     * registered after that assignment.
     */
    private ServerPluginManager pluginManager;

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("resource") // False positive
    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        pluginManager = serverPluginManager;
        // Under the pdfc.standalone core plugin, none of the license, permission or web server
        // steps are registered; only the script messages and activation rules below still apply.
        if( !"pdfc.standalone".equals( serverPluginManager.getCorePluginId() ) )
        {
            registerStep( new PDFCLicenseStep( new LicenseStepConfigChecker(), new TrialLicenseKeyProvider()
            {
                @Override
                public String tryToDownloadTrialLicenseKey()
                {
                    try
                    {
                        // Requests a trial key and waits for it; an IOException is logged and
                        // turned into null, so the license step gets no key instead of an
                        // exception.
                        return PDFCLicenseChecker.requestTrialKeyAndWait( true );
                    }
                    catch( IOException e )
                    {
                        SetupLogger.LOGGER.warn( "Cannot load a trial license" );
                        SetupLogger.LOGGER.warn( e );
                        return null;
                    }
                }
            } ) );

            // Looks up the comparisongui permission, creating it if it is not yet known, and hands
            // it to the permission init step.
            registerStep( new SystemPermissionInitStep( new Permission[] { Permission.valueOfExistingOrCreate( "comparisongui" ) } ) );

            if( serverPluginManager.isPluginLoaded( "webserver" ) )
            {
                // One PortChecker instance is shared by the updater and the new-installation step,
                // and the initial configuration creator is built for the pdfc context before the
                // updater wraps it.
                final PortChecker portChecker = new PortChecker();
                final ProxyConnectionRecognizer proxyConnectionRecognizer = new ProxyConnectionRecognizer();
                final WebServerStepInitialConfigurationCreator initialConfigurationCreator = new WebServerStepInitialConfigurationCreator(
                        proxyConnectionRecognizer, "pdfc" );
                final WebServerStepConfigurationUpdater configurationUpdater = new WebServerStepConfigurationUpdater(
                        initialConfigurationCreator, proxySetupMetaData, portChecker );
                final Path baseDirectory = baseDirectoryPath();
                registerStep( new DefaultWebServerStep( baseDirectory, portChecker, configurationUpdater,
                                                        proxySetupMetaData ) );
                // The update step needs only the base directory, unlike the new-installation step.
                registerStep( new DefaultUpdateWebServerStep( baseDirectory ) );
                // The PAM listener sits inside the webserver branch, so it is not registered when
                // that plugin is absent.
                serverPluginManager
                        .register( SetupStepsExecutionListener.class,
                                   new PamExecutionListener( new ShadowFileChecker(), "pdfc", "pdfc-server" ) );
            }
        }
        if( serverPluginManager.isPluginLoaded( "remotegui" ) )
        {
            // JavaScript content type with no source URLs; the only content added is this plugin's
            // message bundle, which the description attaches to remotegui's setupWizardCore.js.
            final FileCombiner.CombinedFile customJS = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
            customJS.addMessages( MSG );
            final CombinedFileDescription description = new CombinedFileDescription( "remotegui", "setupWizardCore.js",
                                                                                     customJS );

            // modify the js files
            serverPluginManager.register( CombinedFileDescription.class, description );
        }
        // Registered regardless of core plugin or optional dependencies, so the migration plugin
        // rules also apply in standalone mode.
        serverPluginManager.register( PluginActivationInformation.class, new PDFCPluginActivationInformation() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // nothing to do here
    }

    /**
     * Contributes a step under the SetupStep extension key; pluginManager must already be set by
     * registerExtension.
     */
    private void registerStep( SetupStep<?> step )
    {
        pluginManager.register( SetupStep.class, step );
    }

    @Override
    public void uninstall( boolean isFullUninstall )
    {
        // Uses the same base directory computation and shared proxy metadata as the web server
        // steps; the isFullUninstall flag does not change what is done.
        new DefaultProxySettingsAndResourcesRemover().removeProxySettingsAndResourcesIfNeeded( baseDirectoryPath(),
                                                                                               proxySetupMetaData );
    }

    @Nonnull
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "No user input is used" )
    private Path baseDirectoryPath()
    {
        final ResourceFile resourceFile = BaseLocator.getBaseDirectory();
        // A base directory that is not a file resource yields an empty path, which toAbsolutePath
        // resolves against the JVM's current working directory.
        return Paths.get( resourceFile instanceof FileResourceFile ? resourceFile.getAbsolutePath() : "" )
                .toAbsolutePath();
    }

    /**
     * Messages
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.pdfc.setupwizard.steps.i18n.Translations",
                                                             PDFCSetupWizardPlugin.class );

}
