/*
 * Checks that the setup steps run on data laid out like an older installation, using two child
 * processes on one temporary folder. A first run only creates the test account; the test then
 * writes the old files directly into the data folder and starts again, and the setup runs its
 * steps during that start. The second run's Launcher prints marker lines about the resulting state
 * for the test to match. The setup log's line for each step gives the order in which the steps
 * ran.
 */
package com.inet.pdfc.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.pdfc.server.PDFCServerTest;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationUtils;
import com.inet.lib.json.Json;
import com.inet.logging.LogLevel;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.StringWrapped;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.basicsteps.license.LicenseStep;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The setup steps that the setup wizard plugin "pdfcsetupwizard" registers, run by the setup at the start of the server
 * on the data of an older version.
 */
public class SetupWizardTest {

    @Test
    public void stepsMigrateOldDataInTheirOrderAndTheLicenseStepStaysPending( @TempDir Path dir ) throws Exception {
        // The first run creates the test account and exits; the old files are written only after
        // it has ended, so the second start is the one that finds them.
        MaintenanceTest.finish( MaintenanceTest.start( dir, Launcher.class, "account" ) );
        // the data of an older version: a user folder by name, the public profiles, the version of the plugin "pdfc"
        Path data = dir.resolve( "data" );
        Files.createDirectories( data.resolve( "users/alice/pdfc" ) );
        Files.writeString( data.resolve( "users/alice/pdfc/pdfc.setting.string" ), "{\"theme\":\"dark\"}" );
        Files.createDirectories( data.resolve( "AllUsers/pdfc" ) );
        Files.writeString( data.resolve( "AllUsers/pdfc/public_profiles.string" ), "[\"old profiles\"]" );
        // The stored version 21.4 of the plugin pdfc is what the last assertion's plugin exchange
        // depends on.
        Files.writeString( data.resolve( "setup/plugins/pdfc" ), "21.4" );
        // and a user account by number
        Files.createDirectories( data.resolve( "usersandgroups/users/0/5" ) );
        // A user account stored under a numeric path, next to the user folder stored by name
        // above.
        Files.writeString( data.resolve( "usersandgroups/users/0/5/5.json" ), "{\"properties\":{\"accountType\":\"Standard\",\"active\":\"true\",\"loginSettings\":\"[]\",\"permissions\":\"[]\"},\"fields\":{}}" );
        String out = MaintenanceTest.finish( MaintenanceTest.start( dir, Launcher.class, "check" ) );

        List<String> done = new ArrayList<>();
        // Collects, in output order, each setup log line for a finished step or for the failed
        // license step; group 1 keeps the text after "Setup step ", for example "done: Public
        // profiles".
        Matcher steps = Pattern.compile( "Setup step (done: .*|license failed)" ).matcher( out );
        while( steps.find() ) {
            done.add( steps.group( 1 ) );
        }
        // the license step comes first; the license server refuses a trial key, so it fails; then the migrations
        assertEquals( List.of( "license failed", "done: Migration of the user folders", "done: User IDs", "done: Public profiles" ), done, out );
        assertTrue( out.contains( "There is no valid license key" ) && out.contains( "LICENSE STEP DONE false" ), out );
        // an activation key gets no license key, only the link to the license tool, and the step stays pending
        assertTrue( out.matches( "(?s).*ACTIVATION \\{[^\n]*\"trialLicenseUrl\":\"[^\n]*ABCD-1234[^\n]*\\} true\n.*" ) && !out.contains( "\"licenseKey\":\"" ), out );
        // the user settings moved into the account, the old folder is gone
        assertTrue( out.contains( "SETTINGS {\"theme\":\"dark\"} false" ), out );
        // the public profiles moved to their new place
        assertTrue( out.contains( "PROFILES [\"old profiles\"] null" ), out );
        // the plugins of a version before 21.10 are exchanged
        assertTrue( out.contains( "\"ocr.tesseract.windows\":false" ) && out.contains( "\"ocr.tesseract.installed\":false" ), out );
    }

    /**
     * Starts the server with the log of the setup, and runs a scenario.
     */
    public static class Launcher {

        public static void main( String[] args ) throws Exception {
            // the log of the setup names each step that ran
            ConfigurationManager manager = ConfigurationManager.getInstance();
            Configuration config = manager.get( ConfigurationUtils.getDefaultConfigScope( "i-net PDFC" ), "i-net PDFC" );
            if( config == null ) {
                config = manager.create( ConfigurationUtils.getDefaultConfigScope( "i-net PDFC" ), "i-net PDFC" );
            }
            config.put( ConfigKey.LOG_LEVELS.getKey(), "{\"Setup\":" + LogLevel.INFO.getValue() + "}" );
            // args[0] is the port from MaintenanceTest.start, args[1] the scenario, account or
            // anything else for the checks.
            PDFCServerTest.startServer( args[0] );
            try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                if( args[1].equals( "account" ) ) {
                    MaintenanceTest.Launcher.account();
                } else {
                    UserManager users = UserManager.getInstance();
                    // Prints the settings value stored in the account and whether the old user
                    // folder still exists.
                    System.out.println( "SETTINGS " + users.getUserAccount( MaintenanceTest.Launcher.account().getID() ).getValue( UserSettingsImpl.SETTINGS ) + " "
                                    + Persistence.getInstance().resolve( "users/alice" ).exists() );
                    // Prints the profiles at their new path and then at the old path.
                    System.out.println( "PROFILES " + Persistence.getInstance().resolve( "persistence/public_profiles.json" ).getString() + " "
                                    + Persistence.getInstance().resolve( "AllUsers/pdfc/public_profiles.string" ).getString() );
                    // Whether setup/license exists shows if the license step counted as done.
                    System.out.println( "LICENSE STEP DONE " + Persistence.getInstance().resolve( "setup/license" ).exists() );
                    // the page of the license step exchanges an activation key at the license server
                    LicenseStep step = (LicenseStep)ServerPluginManager.getInstance().get( SetupStep.class ).stream().filter( s -> s.stepKey().toString().equals( "license" ) )
                                    .findFirst().get();
                    ServiceMethod<?, ?> apply = step.getServiceMethods().stream().filter( m -> m.getMethodName().equals( "applyActivationKey" ) ).findFirst().get();
                    // The service method is invoked directly with null for its first two arguments
                    // and the key wrapped in a StringWrapped; its answer is printed as JSON next
                    // to hasPendingTasks.
                    System.out.println( "ACTIVATION " + new Json().toJson( apply.invoke( null, null, new Json().fromJson( "{\"data\":\"ABCD-1234\"}", StringWrapped.class ) ) )
                                    + " " + step.hasPendingTasks() );
                    System.out.println( "ACTIVATED " + ConfigurationManager.getInstance().getCurrent().get( ConfigKey.PLUGINS_ACTIVATED.getKey() ) );
                }
            }
            // Exits explicitly, because the started server would otherwise keep the process alive.
            System.exit( 0 );
        }
    }
}
