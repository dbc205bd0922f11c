/*
 * Runs each test against a real server in a child JVM whose home, preferences and persistence all
 * live in the test's temporary folder, so two starts in one folder share stored data. The test
 * calls start, which launches Launcher with a free port and an optional scenario name. Launcher
 * writes the port into the configuration, starts PDFCServer and runs the scenario, printing marker
 * lines such as STORED or REFUSED that the test searches in the collected output. The test queries
 * the running server over HTTP with get, and finish waits for a child that ends by itself. The
 * load scenario blocks on standard input until the test closes it, which leaves time for HTTP
 * queries between its steps.
 */
package com.inet.pdfc.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationUtils;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCServer;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.server.structure.PdfcConfigManager;
import com.inet.persistence.Persistence;
import com.inet.shared.diagnostics.shared.ConfigurableExtension;
import com.inet.shared.diagnostics.shared.SupportDataExtension;
import com.inet.shared.statistics.eventlog.EventLogDescription;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.takeout.TakeoutData;
import com.inet.usersandgroups.api.takeout.TakeoutDataEntry;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.takeout.TextTakeoutDataEntry;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The server jobs, each on a server started as {@code java com.inet.pdfc.PDFCServer} in its own process, with its own
 * folders and the port of the web server set in its configuration.
 */
public class PDFCServerTest {

    /** A started server. */
    record Server( Process process, int port, StringBuffer out ) {
    }

    /** Starts the server in the folder, with the scenario of {@link Launcher} to run after the start. */
    static Server start( Path dir, String... scenario ) throws Exception {
        // Binding port 0 makes the operating system pick a free port; the socket is closed again
        // at once so that the child can bind the same number.
        int port;
        try( ServerSocket socket = new ServerSocket( 0 ) ) {
            port = socket.getLocalPort();
        }
        // the system preferences stay in the folder only if their directory exists there
        Files.createDirectories( dir.resolve( "sysprefs/.systemPrefs" ) );
        // The child runs the same java as the test JVM. Every home, preference and persistence
        // path points into dir, so tests stay apart and a second start in the same dir sees the
        // first one's data. The port goes in as the first argument after the class name.
        List<String> cmd = new ArrayList<>( List.of( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-Djava.awt.headless=true",
                        "-Duser.home=" + dir.resolve( "home" ), "-Djava.util.prefs.userRoot=" + dir.resolve( "prefs" ),
                        "-Djava.util.prefs.systemRoot=" + dir.resolve( "sysprefs" ), "-Dpersistence.path=" + dir.resolve( "data" ), "-cp",
                        classPath(), Launcher.class.getName(), String.valueOf( port ) ) );
        // Scenario arguments follow the port, so start(dir, "load", guid) gives the child args[1]
        // = "load" and args[2] = guid.
        cmd.addAll( List.of( scenario ) );
        // Standard error is merged into standard output so that one reader collects both the
        // marker lines and any stack trace.
        Process p = new ProcessBuilder( cmd ).directory( dir.toFile() ).redirectErrorStream( true ).start();
        // A StringBuffer is used because the reader thread writes it and the test thread reads it.
        StringBuffer out = new StringBuffer();
        // readAllBytes returns only at end of stream, that is when the child ends, so out stays
        // empty while the server runs and is filled in a single append afterwards.
        Thread reader = new Thread( () -> {
            try {
                out.append( new String( p.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ) );
            } catch( IOException ex ) {
                // A read failure lands in the output, so assertion messages still show it.
                out.append( ex );
            }
        } );
        // As a daemon thread, the reader never keeps the test JVM alive when a child hangs.
        reader.setDaemon( true );
        reader.start();
        return new Server( p, port, out );
    }

    /** Starts the server as its main does, listening on the port that the server's configuration names. */
    public static void startServer( String port ) throws Exception {
        // The configuration named "i-net PDFC" is looked up in the default scope for that name,
        // and is created if it is missing, so a fresh folder also works.
        ConfigurationManager.NAME_DEFAULT = "i-net PDFC";
        ConfigurationManager manager = ConfigurationManager.getInstance();
        int scope = ConfigurationUtils.getDefaultConfigScope( "i-net PDFC" );
        Configuration config = manager.get( scope, "i-net PDFC" );
        if( config == null ) {
            config = manager.create( scope, "i-net PDFC" );
        }
        // The port is written and flushed before PDFCServer.main runs, so that the server's web
        // listener reads this value when it starts.
        config.put( ConfigKey.LISTENER_PORT.getKey(), port );
        config.flush();
        PDFCServer.main( new String[0] );
    }

    /** The class path of the tests, also where a test runner loads them with a class loader of its own. */
    public static String classPath() throws Exception {
        // Starts from java.class.path; when the test class came from a URLClassLoader, its URLs
        // are added too, so that the child finds Launcher and the test classes. Path.of(URI)
        // accepts only URLs that the default file system can resolve.
        StringBuilder cp = new StringBuilder( System.getProperty( "java.class.path" ) );
        if( PDFCServerTest.class.getClassLoader() instanceof URLClassLoader loader ) {
            for( URL url : loader.getURLs() ) {
                cp.append( File.pathSeparatorChar ).append( Path.of( url.toURI() ) );
            }
        }
        return cp.toString();
    }

    /** Waits until the server answers the request, and returns the answer as status line and body. */
    static String get( Server server, String path, String user ) throws Exception {
        // Up to 240 tries, 250 ms apart, which waits about 60 seconds for the port to open; only
        // ConnectException is retried, and other I/O errors propagate.
        for( int i = 0; i < 240; i++ ) {
            try {
                HttpURLConnection con = (HttpURLConnection)new URL( "http://localhost:" + server.port() + path ).openConnection();
                if( user != null ) {
                    // Basic authentication with the user name and an empty password, encoding
                    // "alice:" for user "alice".
                    con.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( (user + ":").getBytes( StandardCharsets.UTF_8 ) ) );
                }
                int code = con.getResponseCode();
                // For codes of 400 and above, getInputStream would throw, so the body stays empty
                // and the answer reads, for example, "404 ".
                byte[] body = code < 400 ? con.getInputStream().readAllBytes() : new byte[0];
                return code + " " + new String( body, StandardCharsets.UTF_8 );
            } catch( ConnectException ex ) {
                // If the child has died, the test fails at once with its output instead of
                // retrying for the full minute.
                assertTrue( server.process().isAlive(), server.out().toString() );
                Thread.sleep( 250 );
            }
        }
        throw new AssertionError( "no answer: " + server.out() );
    }

    /** Waits for the end of a server that runs a scenario and ends by itself. */
    static String finish( Server server ) throws Exception {
        // waitFor returns false after 120 seconds; the message carries whatever output has been
        // collected by then.
        assertTrue( server.process().waitFor( 120, TimeUnit.SECONDS ), "the server did not end: " + server.out() );
        // The reader thread is not joined, so this pause gives it time to append the output after
        // the process has ended.
        Thread.sleep( 200 );
        return server.out().toString();
    }

    @Test
    public void serverAnswersHttpOnItsPortAndStops( @TempDir Path dir ) throws Exception {
        // With no scenario, the launcher starts only the server and leaves it running.
        Server server = start( dir );
        try {
            String widgets = get( server, "/dashboard/widgets", null );
            // the web server of the host serves the widgets that the server plug-in registered
            assertTrue( widgets.startsWith( "200 " ) && widgets.contains( "pdfc.dashboard.widget.lastComparisons" ), widgets );
            // An unknown path must come back as 404 from the same web server.
            assertTrue( get( server, "/nothing", null ).startsWith( "404" ) );
        } finally {
            // The destroy runs in finally, so the child is stopped even when an assertion above
            // fails.
            server.process().destroy();
        }
        assertTrue( server.process().waitFor( 30, TimeUnit.SECONDS ), "the server did not stop: " + server.out() );
        Thread.sleep( 200 );
        // every plug-in of the build started
        assertFalse( server.out().toString().contains( "' failed: " ) || server.out().toString().contains( "' can not be created: " ), server.out().toString() );
        // Binding the same port succeeds only if the child has released it; otherwise the
        // constructor throws and the test fails.
        try( ServerSocket socket = new ServerSocket( server.port() ) ) {
            // the port is free again
        }
    }

    @Test
    public void comparisonStoredIsReadBackAfterRestartAndGoesWithItsUser( @TempDir Path dir ) throws Exception {
        // The first run stores a comparison and ends; its data stays in dir for the second run.
        String out = finish( start( dir, "store" ) );
        assertTrue( out.contains( "STORED " ), out );
        // The GUID is the token after "STORED " up to the next whitespace.
        String guid = out.substring( out.indexOf( "STORED " ) + 7 ).split( "\\s" )[0];
        // the default profiles of the profile storage are mirrored into the configurations of the server
        String profiles = out.substring( out.indexOf( "PROFILES " ) + 9 ).split( "\\R" )[0];
        // The PROFILES line reads "PROFILES [defaults] [mirrored]". Skipping to "] [" plus 2 lands
        // on the second list, so only the sorted names of the mirrored configurations are checked.
        assertTrue( profiles.substring( profiles.indexOf( "] [" ) + 2 ).contains( "continuous, ocr, paged, textandstyles, textonly" ), out );
        // The second start in the same folder runs load, which blocks on standard input, so the
        // server stays up for the HTTP queries below.
        Server server = start( dir, "load", guid );
        // the restarted server shows the comparison on alice's dashboard
        String last = get( server, "/dashboard/values?type=pdfc.dashboard.widget.lastComparisons", "alice" );
        assertTrue( last.contains( "Contract" ), last );
        // and her quota: one of the ten comparisons that the default allows
        String quota = get( server, "/dashboard/values?type=pdfc.dashboard.widget.contingent", "alice" );
        // The quota widget shows used against allowed comparisons, one of ten for alice.
        assertTrue( quota.contains( "\"1 / 10\"" ), quota );
        // the disk space of the comparisons is shown to the administrator only
        assertTrue( get( server, "/dashboard/values?type=pdfc.dashboard.widget.diskSpaceUsage", "administrator" ).contains( " KB\"" ) );
        // For alice the disk space widget answers with an error.
        assertTrue( get( server, "/dashboard/values?type=pdfc.dashboard.widget.diskSpaceUsage", "alice" ).contains( "\"error\"" ) );
        // Closing the child's standard input ends its System.in.read, so the load scenario goes on
        // to delete alice and exits.
        server.process().getOutputStream().close();
        out = finish( server );
        assertTrue( out.contains( "LOADED Contract a.pdf " ), out );
        // the take-out of alice's data names the comparison and its document
        assertTrue( out.contains( "TAKEOUT Contract " ) && out.contains( "a.pdf vs " ), out );
        // the diagnostics offer alice's comparison and write its data; the event log holds its creation by alice
        assertTrue( out.contains( "DIAGNOSTICS " + guid + " true" ), out );
        assertTrue( out.contains( "EVENTLOGS 1" ) && out.contains( "EVENT ComparisonCreated " + guid + " true" ), out );
        // After alice's account is deleted, her comparison is no longer present.
        assertTrue( out.contains( "AFTER DELETE false" ), out );
    }

    @Test
    public void quotaRefusesComparisonsPastTheLimit( @TempDir Path dir ) throws Exception {
        // The quota scenario tries five comparisons per user and reports how many were used when
        // the first one was refused.
        String out = finish( start( dir, "quota" ) );
        // the user's own quota, else the group's
        assertTrue( out.contains( "REFUSED alice after 1" ), out );
        assertTrue( out.contains( "REFUSED bob after 1" ), out );
        assertTrue( out.contains( "REFUSED carol after 2" ), out );
    }

    @Test
    public void unlimitedGroupQuotaOutweighsALimitedGroup( @TempDir Path dir ) throws Exception {
        // All three of dave's comparisons must be created, which shows that the unlimited
        // all-users group wins over the team's limit of one.
        String out = finish( start( dir, "unlimited" ) );
        // the group of all users comes first and has no limit; dave's team, which follows, has a limit of one
        assertTrue( out.contains( "CREATED dave 3" ), out );
    }

    @Test
    public void diagnosticsWriteTwoComparisonsOfOneTitle( @TempDir Path dir ) throws Exception {
        // The three flags are: the first comparison's folder is present, the second's folder with
        // its ID appended is present, and no ERROR- entry was written.
        String out = finish( start( dir, "diagnostics" ) );
        // the first keeps the folder of its title, the second gets its ID appended
        assertTrue( out.contains( "DIAGNOSTICS true true false" ), out );
    }

    @Test
    public void storedComparisonStopsAtTheLicenseCheck( @TempDir Path dir ) throws Exception {
        String out = finish( start( dir, "compare" ) );
        // A full comparison runs but fails with the license exception as the cause.
        assertTrue( out.contains( "COMPARE FAILED com.inet.pdfc.generator.InvalidLicenseException: No valid license." ), out );
    }

    /**
     * Sets the port in the configuration that the server uses, starts the server and runs a scenario on it.
     */
    public static class Launcher {

        /**
         * args[0] is the port, args[1] the scenario and any further entries belong to that
         * scenario.
         */
        public static void main( String[] args ) throws Exception {
            startServer( args[0] );
            // With only the port, main returns and leaves the started server running until the
            // test destroys the process.
            if( args.length == 1 ) {
                return;
            }
            try {
                run( args );
            } catch( Throwable th ) {
                th.printStackTrace();
                System.exit( 1 );
            }
            // The explicit exit ends the child after a scenario, which finish waits for.
            System.exit( 0 );
        }

        /** Runs the scenario named by the second argument. */
        static void run( String[] args ) throws Exception {
            // Every scenario creates, loads and counts comparisons through the persistence factory
            // registered with the plug-in manager.
            PersistenceFactory factory = PluginManager.getSingleInstance( PersistenceFactory.class );
            UserManager users = UserManager.getInstance();
            switch( args[1] ) {
                case "store": {
                    // In the second run in the same folder, account finds the stored alice again
                    // by name instead of creating a new one.
                    UserAccount alice = account( "alice", 0 );
                    // Inside the scope, calls run as alice, and the comparison is created under
                    // her session.
                    try( UserAccountScope scope = UserAccountScope.create( alice.getID() ) ) {
                        ComparePersistence persistence = factory.createPersistence( GUID.generateNew(), new UserSession( alice.getID(), "s" ), "test" );
                        // The document saved with true is the one that getDocument(true) returns
                        // in the load scenario.
                        persistence.saveDocument( "a.pdf", 0, new ByteArrayInputStream( pdf() ), true, false );
                        persistence.setMetaProperty( "title", "Contract" );
                        System.out.println( "STORED " + persistence.getGUID() );
                    }
                    // Waits up to 10 seconds for the common fork-join pool to go quiet, so that
                    // work queued there finishes before the profiles are read and the process
                    // exits.
                    ForkJoinPool.commonPool().awaitQuiescence( 10, TimeUnit.SECONDS );
                    List<String> defaults = new ArrayList<>();
                    // Collects the GUIDs of the profiles whose scope is DEFAULT.
                    for( ProfilePersistence profile : PluginManager.getSingleInstance( ProfilePersistenceManager.class ).getAllProfiles( null ) ) {
                        if( profile.getScope() == ProfilePersistence.SCOPE.DEFAULT ) {
                            defaults.add( profile.getGUID().toString() );
                        }
                    }
                    List<String> mirrored = new ArrayList<>();
                    // Collects the names of the configurations returned by getAll(4).
                    for( Configuration profile : PdfcConfigManager.getInstance().getAll( 4 ) ) {
                        mirrored.add( profile.getName() );
                    }
                    // Both lists are sorted so that their printed order is fixed for the test's
                    // contains check.
                    defaults.sort( null );
                    mirrored.sort( null );
                    System.out.println( "PROFILES " + defaults + " " + mirrored );
                    {
                    }
                    break;
                }
                case "load": {
                    GUID guid = GUID.valueOf( args[2] );
                    UserAccount alice = account( "alice", 0 );
                    try( UserAccountScope scope = UserAccountScope.create( alice.getID() ) ) {
                        ComparePersistence persistence = factory.getPersistence( guid );
                        // The trailing space matches the test's expected "LOADED Contract a.pdf ".
                        System.out.println( "LOADED " + persistence.getMetaProperty( "title" ) + " " + persistence.getDocument( true ).getName() + " " );
                        for( TakeoutDataProvider takeout : PluginManager.get( TakeoutDataProvider.class ) ) {
                            for( TakeoutData data : takeout.getTakeoutData( alice ) ) {
                                for( TakeoutDataEntry entry : data.getEntries() ) {
                                    // Each entry is cast to TextTakeoutDataEntry; any other entry
                                    // type would throw and end the child with code 1.
                                    System.out.println( "TAKEOUT " + ((TextTakeoutDataEntry)entry).getTitle() + " " + ((TextTakeoutDataEntry)entry).getText() );
                                }
                            }
                        }
                    }
                    try( UserAccountScope scope = UserAccountScope.create( alice.getID() ) ) {
                        for( SupportDataExtension extension : PluginManager.get( SupportDataExtension.class ) ) {
                            // Asks each support data extension for the zip of alice's one
                            // comparison.
                            String entries = supportData( extension, List.of( guid.toString() ) );
                            // The test expects the key of the first configuration option to be the
                            // comparison's GUID, followed by whether the zip holds paths under
                            // comparisons/Contract/.
                            System.out.println( "DIAGNOSTICS " + ((ConfigurableExtension)extension).getConfigurationOptions().get( 0 ).getKey() + " "
                                            + entries.contains( "comparisons/Contract/" ) );
                        }
                    }
                    // Prints the number of registered event log descriptions; the test expects
                    // exactly one.
                    System.out.println( "EVENTLOGS " + PluginManager.get( EventLogDescription.class ).size() );
                    for( Iterator<String[]> events = Persistence.getInstance().getEventLogPersistence( "comparisons" ).getEvents(); events.hasNext(); ) {
                        String[] event = events.next();
                        // The test expects index 3 to hold ComparisonCreated, index 6 the
                        // comparison ID, and index 1 to equal alice's ID.
                        System.out.println( "EVENT " + event[3] + " " + event[6] + " " + event[1].equals( alice.getID().toString() ) );
                    }
                    // the test looks at the running server before the account is deleted
                    System.in.read();
                    // Deleting an account needs the privileged scope.
                    try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                        users.deleteUserAccount( alice.getID() );
                    }
                    // The test expects false, showing that deleting the user also removed her
                    // comparison.
                    System.out.println( "AFTER DELETE " + factory.hasComparison( guid ) );
                    break;
                }
                case "quota": {
                    // alice has a quota of her own, bob and carol are in a group with a quota, carol has a larger one of her own
                    UserAccount alice = account( "alice", 1 );
                    UserAccount bob = account( "bob", 0 );
                    UserAccount carol = account( "carol", 2 );
                    try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                        // The team group takes bob and carol and gets a group limit of 1.
                        UserGroupInfo team = UserGroupManager.getInstance().createGroup( "team", Set.of( bob.getID(), carol.getID() ) );
                        UserGroupManager.getInstance().setValue( team.getID(), ContingentManager.GROUP_QUOTA_COMPARISONS, 1 );
                    }
                    ContingentManager contingents = PluginManager.getSingleInstance( ContingentManager.class );
                    for( UserAccount user : List.of( alice, bob, carol ) ) {
                        UserSession session = new UserSession( user.getID(), "s" );
                        try( UserAccountScope scope = UserAccountScope.create( user.getID() ) ) {
                            // Five attempts each; the first QuotaExceededException ends that
                            // user's loop, and a user who is never refused prints nothing.
                            for( int i = 0; i < 5; i++ ) {
                                factory.createPersistence( GUID.generateNew(), session, "test" );
                            }
                        } catch( QuotaExceededException ex ) {
                            // The number printed is the used comparison count at the moment of
                            // refusal.
                            System.out.println( "REFUSED " + user.getDisplayName() + " after " + contingents.getUserContingent( user.getID() ).getUsedComparison() );
                        }
                    }
                    break;
                }
                case "unlimited": {
                    UserAccount dave = account( "dave", 0 );
                    try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                        // Sets -1 on the group of all users, which the test treats as no limit,
                        // before dave's team gets a limit of 1.
                        UserGroupManager.getInstance().setValue( UsersAndGroups.GROUPID_ALLUSERS, ContingentManager.GROUP_QUOTA_COMPARISONS, -1 );
                        UserGroupInfo team = UserGroupManager.getInstance().createGroup( "team", Set.of( dave.getID() ) );
                        UserGroupManager.getInstance().setValue( team.getID(), ContingentManager.GROUP_QUOTA_COMPARISONS, 1 );
                    }
                    ContingentManager contingents = PluginManager.getSingleInstance( ContingentManager.class );
                    try( UserAccountScope scope = UserAccountScope.create( dave.getID() ) ) {
                        for( int i = 0; i < 3; i++ ) {
                            factory.createPersistence( GUID.generateNew(), new UserSession( dave.getID(), "s" ), "test" );
                        }
                        // Reached only if all three creations succeeded, so it prints "CREATED
                        // dave 3".
                        System.out.println( "CREATED dave " + contingents.getUserContingent( dave.getID() ).getUsedComparison() );
                    } catch( QuotaExceededException ex ) {
                        System.out.println( "REFUSED dave after " + contingents.getUserContingent( dave.getID() ).getUsedComparison() );
                    }
                    break;
                }
                case "diagnostics": {
                    UserAccount alice = account( "alice", 0 );
                    List<String> ids = new ArrayList<>();
                    try( UserAccountScope scope = UserAccountScope.create( alice.getID() ) ) {
                        // Two comparisons get the same title, so that their support data folders
                        // would collide.
                        for( int i = 0; i < 2; i++ ) {
                            ComparePersistence persistence = factory.createPersistence( GUID.generateNew(), new UserSession( alice.getID(), "s" ), "test" );
                            persistence.setMetaProperty( "title", "Contract" );
                            ids.add( persistence.getGUID().toString() );
                        }
                        for( SupportDataExtension extension : PluginManager.get( SupportDataExtension.class ) ) {
                            String entries = supportData( extension, ids );
                            // The second comparison's expected folder is the title followed by an
                            // underscore and its ID.
                            System.out.println( "DIAGNOSTICS " + entries.contains( "comparisons/Contract/metadata.txt" ) + " "
                                            + entries.contains( "comparisons/Contract_" + ids.get( 1 ) + "/metadata.txt" ) + " " + entries.contains( "comparisons/ERROR-" ) );
                        }
                    }
                    break;
                }
                case "compare": {
                    UserAccount alice = account( "alice", 0 );
                    try( UserAccountScope scope = UserAccountScope.create( alice.getID() ) ) {
                        ComparePersistence persistence = factory.createPersistence( GUID.generateNew(), new UserSession( alice.getID(), "s" ), "test" );
                        persistence.saveDocument( "a.pdf", 0, new ByteArrayInputStream( pdf() ), true, false );
                        persistence.saveDocument( "b.pdf", 0, new ByteArrayInputStream( pdf() ), false, false );
                        // The comparison runs asynchronously; get waits up to 60 seconds, wraps a
                        // failure in ExecutionException, and a timeout would end the child with
                        // code 1.
                        persistence.comparePersistence( CompareRunnerFactory.createRunner() ).get( 60, TimeUnit.SECONDS );
                        System.out.println( "COMPARED" );
                    } catch( ExecutionException ex ) {
                        System.out.println( "COMPARE FAILED " + ex.getCause() );
                    }
                    break;
                }
                // An unknown scenario does nothing, and the child exits with code 0.
                default:
            }
        }

        /** The account with the permission to own comparisons, created at the first call; quota 0 leaves the default. */
        static UserAccount account( String name, int quota ) {
            UserManager users = UserManager.getInstance();
            // Searches every account by display name under the privileged scope and returns the
            // first match, so repeated calls and a restarted server reuse one account.
            try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                for( GUID id : users.getAllUserAccountIDs() ) {
                    if( users.getUserAccount( id ).getDisplayName().equals( name ) ) {
                        return users.getUserAccount( id );
                    }
                }
                UserAccount account = users.createUserAccount( name );
                // A new account gets only the permission to own comparisons.
                users.updateUserPermissions( account.getID(), Set.of( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ), Set.of() );
                // A quota of 0 or below stores no user value, so the limit comes from the groups
                // or the default.
                if( quota > 0 ) {
                    MutableUserData data = new MutableUserData();
                    data.put( ContingentManager.USER_QUOTA_COMPARISONS, quota );
                    users.updateUserData( account.getID(), data );
                }
                return account;
            }
        }

        /** The zip of support data the extension writes for the comparisons of the given ids, read as ISO-8859-1 text. */
        static String supportData( SupportDataExtension extension, List<String> ids ) throws IOException {
            // Closing the ZipOutputStream finishes the archive before its bytes are read.
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try( ZipOutputStream stream = new ZipOutputStream( zip ) ) {
                extension.generateSupportData( stream, Map.of( "value", ids ) );
            }
            // ISO-8859-1 maps every byte to one character, so the entry names stored in the zip
            // can be found with contains.
            return new String( zip.toByteArray(), StandardCharsets.ISO_8859_1 );
        }

        /**
         * Builds a one-page blank PDF in memory with PDFBox to serve as a stored document.
         */
        static byte[] pdf() throws IOException {
            try( PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream() ) {
                doc.addPage( new PDPage() );
                doc.save( out );
                return out.toByteArray();
            }
        }
    }
}
