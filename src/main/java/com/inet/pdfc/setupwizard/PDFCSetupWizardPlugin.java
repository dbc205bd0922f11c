/*
 * Registers everything the setup wizard needs for this product: migration steps, user-folder
 * migrators, the license and web server steps, an execution listener, a translated script bundle
 * and plugin activation information. All of it happens in registerExtension. The addStep helper
 * registers through pluginManager, so that field has to be set before the first step is added. The
 * license and permission-init steps are left out for the standalone core plugin, and the web
 * server steps also need the webserver plugin to be loaded. The same proxy metadata object is
 * passed to the web server steps and later read by uninstall.
 */
package com.inet.pdfc.setupwizard;

import com.inet.classloader.BaseLocator;
import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.setupwizard.steps.guid.PdfcIdToGuidStep;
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
import com.inet.setupwizard.basicsteps.permissions.SystemPermissionMigrationStep;
import com.inet.setupwizard.basicsteps.permissions.init.SystemPermissionInitStep;
import com.inet.setupwizard.basicsteps.persistence.user.MigratePersistenceUserNameToIdStep;
import com.inet.setupwizard.basicsteps.persistence.user.NoAvatarMigrator;
import com.inet.setupwizard.basicsteps.persistence.user.PersistenceUserFolderMigrator;
import com.inet.setupwizard.basicsteps.persistence.user.migrators.StringPersistenceValueToUserFieldMigrator;
import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;
import com.inet.setupwizard.basicsteps.webserver.ProxyConnectionRecognizer;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepConfigurationUpdater;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepInitialConfigurationCreator;
import com.inet.shared.servlet.PortChecker;
import com.inet.usersandgroups.api.user.MutableUserData;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Setup wizard plugin
 */
@PluginInfo( id = "pdfcsetupwizard", dependencies = "setupwizard;pdfc", optionalDependencies = "remotegui;webserver", flags = "core", group = "system", version = "24.4.338")
public class PDFCSetupWizardPlugin implements ServerPlugin
{
    /**
     * Shared instance: the web server step and its configuration updater receive it at
     * registration, and uninstall passes it to the proxy settings remover.
     */
    private final ProxySetupMetaDataInConfigurationIO proxySetupMetaData = new ProxySetupMetaDataInConfigurationIO();

    /**
     * Stays null until registerExtension runs; addStep dereferences it, so calling addStep earlier
     * would throw a NullPointerException.
     */
    private ServerPluginManager pluginManager;

    /** The messages for the setup wizard */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.pdfc.setupwizard.steps.i18n.Translations",
                                                             PDFCSetupWizardPlugin.class );

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Must come before the first addStep call, because addStep registers through this field.
        this.pluginManager = spm;

        addStep( new MigratePersistenceUserNameToIdStep( true, new NoAvatarMigrator() ) );
        // The lambda returns TRUE for every permission id, so each system permission the migration
        // step asks about is accepted.
        addStep( new SystemPermissionMigrationStep( true, pdfcSystemPermissionId -> Boolean.TRUE ) );
        addStep( new com.inet.pdfc.setupwizard.steps.publicprofiles.PublicProfileMigrationStep() );
        // Moves each user's pdfc/pdfc.setting.string file into the user field
        // UserSettingsImpl.SETTINGS.
        spm.register( PersistenceUserFolderMigrator.class, new StringPersistenceValueToUserFieldMigrator(
                Paths.get( "pdfc", "pdfc.setting.string" ), UserSettingsImpl.SETTINGS ) );
        // Claims pdfc/profiles.string; its migrate method copies nothing.
        spm.register( PersistenceUserFolderMigrator.class, new ProfilesPersistenceMigrator() );
        // The anonymous subclass claims pdfc/comparisons.string like the settings migrator above,
        // but its migrate override does nothing, so that file's content is not carried over.
        spm.register( PersistenceUserFolderMigrator.class, new StringPersistenceValueToUserFieldMigrator(
                Paths.get( "pdfc", "comparisons.string" ), UserSettingsImpl.SETTINGS ) {

            @Override
            public void migrate( Path filetoMigrate, GUID userAccountId,
                                 MutableUserData userData ) throws IOException
            {
                // the stored comparisons are intentionally not migrated
            }
        } );

        // license and web server steps are skipped for the standalone edition
        if( !"pdfc.standalone".equals( spm.getCorePluginId() ) ) {
            // The trial key provider returns null instead of throwing when the download fails, so
            // the license step simply gets no key.
            addStep( new PDFCLicenseStep( new LicenseStepConfigChecker(), new TrialLicenseKeyProvider() {

                @Override
                public String tryToDownloadTrialLicenseKey()
                {
                    try {
                        // An IOException from the request is logged below and the method falls
                        // through to return null.
                        return PDFCLicenseChecker.requestTrialKeyAndWait( true );
                    } catch( IOException e ) {
                        SetupLogger.LOGGER.warn( "Cannot load a trial license" );
                        SetupLogger.LOGGER.warn( e );
                    }
                    return null;
                }
            } ) );

            // Initializes system permissions with the single permission comparisongui, which
            // valueOfExistingOrCreate creates if it is not known yet.
            addStep( new SystemPermissionInitStep(
                    new Permission[]{Permission.valueOfExistingOrCreate( "comparisongui" )} ) );

            // web server steps only if the web server plugin is loaded
            if( spm.isPluginLoaded( "webserver" ) ) {
                // This one PortChecker is passed both to the configuration updater and to
                // DefaultWebServerStep.
                PortChecker portChecker = new PortChecker();
                ProxyConnectionRecognizer proxyConnectionRecognizer = new ProxyConnectionRecognizer();

                WebServerStepInitialConfigurationCreator initialConfigurationCreator = //
                        new WebServerStepInitialConfigurationCreator( proxyConnectionRecognizer, "pdfc" );

                WebServerStepConfigurationUpdater updater = //
                        new WebServerStepConfigurationUpdater( initialConfigurationCreator, proxySetupMetaData,
                                                               portChecker );

                // Resolved once and handed to both web server steps.
                Path baseDirectory = getBaseDirectoryPath();
                addStep( new DefaultWebServerStep( baseDirectory, portChecker, updater, //
                                                   proxySetupMetaData ) );
                addStep( new DefaultUpdateWebServerStep( baseDirectory ) );
                // The PAM listener is registered only together with the web server steps, so it is
                // absent when the webserver plugin is not loaded.
                spm.register( SetupStepsExecutionListener.class,
                              new PamExecutionListener( new ShadowFileChecker(), "pdfc", "pdfc-server" ) );
            }
        }
        // Sits outside both conditions, so the ID to GUID migration is registered in every
        // edition.
        addStep( new PdfcIdToGuidStep() );

        if (spm.isPluginLoaded("remotegui")) {
            // Starts from an empty URL array, so the combined script holds only the messages added
            // next.
            FileCombiner.CombinedFile file = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
            file.addMessages(MSG);
            // Registered for remotegui under the name setupWizardCore.js.
            CombinedFileDescription description = new CombinedFileDescription("remotegui", "setupWizardCore.js", file);
            spm.register( CombinedFileDescription.class, description );
        }

        spm.register( PluginActivationInformation.class, new com.inet.pdfc.setupwizard.steps.plugin.PDFCPluginActivationInformation() );
    }

    /**
     * Add SetupStep to the plugin-manager
     * 
     * @param step to add
     */
    private void addStep( SetupStep<?> step )
    {
        // Registers the step under SetupStep.class; it relies on pluginManager having been set in
        // registerExtension.
        pluginManager.register( SetupStep.class, step );
    }

    @Nonnull
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "No user input is used" )
    private Path getBaseDirectoryPath()
    {
        ResourceFile baseDirectory = BaseLocator.getBaseDirectory();
        // When the base directory is not a FileResourceFile, the empty string is used, and
        // Paths.get("").toAbsolutePath() resolves to the current working directory.
        String baseDirectoryPath = baseDirectory instanceof FileResourceFile ? baseDirectory.getAbsolutePath() : "";
        return Paths.get( baseDirectoryPath ).toAbsolutePath();
    }

    @Override
    public void init( ServerPluginManager spm )
    {
        // nothing to do
    }

    @Override
    public void restart()
    {
        // nothing to do
    }

    @Override
    public void reset()
    {
        // nothing to do
    }

    @Override
    public void uninstall( boolean isFullUninstall )
    {
        // Uses the same base directory logic and proxy metadata instance as registration;
        // isFullUninstall is not consulted.
        new DefaultProxySettingsAndResourcesRemover().
                removeProxySettingsAndResourcesIfNeeded( getBaseDirectoryPath(), proxySetupMetaData );
    }
}
