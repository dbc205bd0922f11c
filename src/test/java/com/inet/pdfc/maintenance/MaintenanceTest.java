/*
 * Runs each maintenance scenario against a server in a separate JVM, so every test gets its own
 * data, preference and home folders under a JUnit temporary directory. start builds the child's
 * command line and collects its merged output into a shared StringBuffer. The tests poll that
 * buffer for marker lines such as STORED or KEPT. request and call speak HTTP to the child and
 * retry until its port accepts connections. The nested Launcher is the child's main class: it
 * starts the server on the given port and runs a named scenario, then either exits or keeps
 * serving until the test closes its standard input through finish. Several tests run processes one
 * after another on the same folder, so data stored by one run is read by the next.
 */
package com.inet.pdfc.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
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
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.pdfc.server.PDFCServerTest;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCServer;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The maintenance of the comparisons, on a server started as {@code java com.inet.pdfc.PDFCServer} in its own process
 * with its own folders: the cleanup action of the task planner, the handlers of the maintenance page, backup and
 * restore, and the user cleanup.
 */
public class MaintenanceTest {

    /** A started server. */
    record Server( Process process, int port, StringBuffer out ) {
    }

    /** Starts the server in the folder with the launcher and its arguments. */
    static Server start( Path dir, Class<?> launcher, String... args ) throws Exception {
        // Binding port 0 lets the operating system pick a free port; the socket is closed again
        // right away so the child process can bind that number itself.
        int port;
        try( ServerSocket socket = new ServerSocket( 0 ) ) {
            port = socket.getLocalPort();
        }
        // The system preferences root is redirected into this folder below, so it is created
        // before the child starts.
        Files.createDirectories( dir.resolve( "sysprefs/.systemPrefs" ) );
        // The child's class path is the test JVM's java.class.path plus, when the test class
        // loader is a URLClassLoader, each of its URLs as a file path, so classes the test runner
        // sees but the property does not list still reach the child.
        StringBuilder cp = new StringBuilder( System.getProperty( "java.class.path" ) );
        if( MaintenanceTest.class.getClassLoader() instanceof URLClassLoader loader ) {
            for( URL url : loader.getURLs() ) {
                cp.append( File.pathSeparatorChar ).append( Path.of( url.toURI() ) );
            }
        }
        // The child runs headless on the same Java installation, with user home, both preference
        // roots and persistence.path pointed into the test folder so separate tests do not share
        // state; the launcher's first argument is always the port, followed by the scenario
        // arguments.
        List<String> cmd = new ArrayList<>( List.of( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-Djava.awt.headless=true",
                        "-Duser.home=" + dir.resolve( "home" ), "-Djava.util.prefs.userRoot=" + dir.resolve( "prefs" ),
                        "-Djava.util.prefs.systemRoot=" + dir.resolve( "sysprefs" ), "-Dpersistence.path=" + dir.resolve( "data" ), "-cp", cp.toString(),
                        launcher.getName(), String.valueOf( port ) ) );
        cmd.addAll( List.of( args ) );
        // Standard error is merged into standard output so one reader sees stack traces and marker
        // lines in their order.
        Process p = new ProcessBuilder( cmd ).directory( dir.toFile() ).redirectErrorStream( true ).start();
        // A StringBuffer rather than a StringBuilder, because the reader thread appends while test
        // threads call toString.
        StringBuffer out = new StringBuffer();
        // Drains the child's output line by line until end of stream, so the child never blocks on
        // a full pipe; an IOException is appended to the buffer so it shows up in assertion
        // messages.
        Thread reader = new Thread( () -> {
            try( BufferedReader lines = new BufferedReader( new InputStreamReader( p.getInputStream(), StandardCharsets.UTF_8 ) ) ) {
                for( String line; (line = lines.readLine()) != null; ) {
                    out.append( line ).append( '\n' );
                }
            } catch( IOException ex ) {
                out.append( ex );
            }
        } );
        // A daemon thread, so a reader still attached to a destroyed process does not keep the
        // test JVM alive.
        reader.setDaemon( true );
        reader.start();
        return new Server( p, port, out );
    }

    /** Sends a request as the user (null for none) and returns the status and the body, waiting for the server. */
    static byte[] request( Server server, String method, String path, String user, byte[] body, int[] status ) throws Exception {
        // Up to 240 attempts with 250 ms pauses, about one minute, cover the server's start-up;
        // only ConnectException is retried, and any other failure propagates to the test.
        for( int i = 0; i < 240; i++ ) {
            try {
                HttpURLConnection con = (HttpURLConnection)new URL( "http://localhost:" + server.port() + path ).openConnection();
                con.setRequestMethod( method );
                // Redirects are not followed, so a 302 comes back as its own status code.
                con.setInstanceFollowRedirects( false );
                if( user != null ) {
                    // Basic authentication with the user name and an empty password: for
                    // administrator the header carries the Base64 of "administrator:".
                    con.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( (user + ":").getBytes( StandardCharsets.UTF_8 ) ) );
                }
                if( body != null ) {
                    con.setDoOutput( true );
                    try( OutputStream out = con.getOutputStream() ) {
                        out.write( body );
                    }
                }
                // status is an out parameter: the one-element array hands the code back next to
                // the returned body.
                status[0] = con.getResponseCode();
                // The body is read only for codes below 400; for error codes an empty array is
                // returned instead of reading the error stream.
                return status[0] < 400 ? con.getInputStream().readAllBytes() : new byte[0];
            } catch( ConnectException ex ) {
                // A refused connection is retried only while the child is alive; if it has died,
                // the assertion fails with its captured output.
                assertTrue( server.process().isAlive(), server.out().toString() );
                Thread.sleep( 250 );
            }
        }
        throw new AssertionError( "no answer: " + server.out() );
    }

    /** Calls a handler of the maintenance page as the administrator and returns its JSON answer. */
    static String call( Server server, String method, String json ) throws Exception {
        int[] status = new int[1];
        // Every maintenance handler is a POST to /maintenance/ followed by the method name, with
        // the JSON as request body.
        String answer = new String( request( server, "POST", "/maintenance/" + method, "administrator", json.getBytes( StandardCharsets.UTF_8 ), status ),
                        StandardCharsets.UTF_8 );
        // Any status other than 200 fails the test with the server's output attached.
        assertEquals( 200, status[0], method + ": " + server.out() );
        return answer;
    }

    /** Starts the server with the scenario "store" and waits until it stored the comparisons. */
    static Server startStored( Path dir ) throws Exception {
        // The store scenario keeps the process running, so readiness shows as the STORED line
        // instead of an exit; 480 rounds of 250 ms allow about two minutes and stop early if the
        // process dies.
        Server server = start( dir, Launcher.class, "store" );
        for( int i = 0; !server.out().toString().contains( "STORED" ); i++ ) {
            assertTrue( i < 480, server.out().toString() );
            assertTrue( server.process().isAlive(), server.out().toString() );
            Thread.sleep( 250 );
        }
        return server;
    }

    /** Waits for the end of the server. */
    static String finish( Server server ) throws Exception {
        // Closing stdin makes the launcher's System.in.read return for scenarios that wait on it;
        // scenarios that exit on their own are unaffected.
        server.process().getOutputStream().close();
        assertTrue( server.process().waitFor( 120, TimeUnit.SECONDS ), "the server did not end: " + server.out() );
        // The reader thread fills the buffer asynchronously, so this pause lets it append the last
        // lines after the process has ended.
        Thread.sleep( 200 );
        return server.out().toString();
    }

    @Test
    public void cleanupActionDeletesOldLargeComparisonsAndPublishedOnlyWhenAsked( @TempDir Path dir ) throws Exception {
        // Three runs on one folder: this one stores Old, OldPublic and OldSmall and exits, the
        // files are then aged on disk, and the second start stores New and runs the cleanup.
        finish( start( dir, Launcher.class, "old" ) );
        // the stored comparisons were changed two days ago
        String old = "modified=" + (System.currentTimeMillis() - 48 * 3600_000L);
        try( Stream<Path> files = Files.walk( dir.resolve( "data" ) ) ) {
            // The method reference turns the stream into an Iterable, so the loop body can throw
            // the IOException of readString and writeString.
            for( Path file : (Iterable<Path>)files::iterator ) {
                if( file.endsWith( "metadata.properties" ) ) {
                    // Every digit run after modified= in each metadata.properties becomes the same
                    // aged timestamp; the other properties stay as written.
                    Files.writeString( file, Files.readString( file ).replaceAll( "modified=\\d+", old ) );
                } else if( file.toString().endsWith( ".volatil.bin" ) ) {
                    Files.delete( file );
                }
            }
        }
        // A new process on the same folder, so the server reads the edited metadata from disk.
        String out = finish( start( dir, Launcher.class, "cleanup" ) );
        // older than 24 hours and larger than 1 KB: the old comparison with a document; the published one is kept
        assertTrue( out.contains( "KEPT [New, OldPublic, OldSmall]" ), out );
        // and removed when published ones are included
        assertTrue( out.contains( "KEPT PUBLISHED TOO [New, OldSmall]" ), out );
    }

    @Test
    public void maintenancePageFindsAndDeletesComparisons( @TempDir Path dir ) throws Exception {
        // The store scenario creates Contract 1, Contract 2 and the published Offer, all with a
        // document, and keeps serving requests.
        Server server = startStored( dir );
        try {
            // the ranges of all comparisons: three, one of them published
            String init = call( server, "maintenance_comparisons_init", "" );
            assertTrue( init.contains( "\"count\":3" ) && init.contains( "\"puct\":1" ), init );
            // Ranges wide enough to match everything: sizes from 0 to 100,000,000 and dates from 0
            // to one minute past now, so comparisons stored moments earlier still fall inside.
            String all = "\"sizeRange\":{\"start\":0,\"end\":100000000},\"dateRange\":{\"start\":0,\"end\":" + (System.currentTimeMillis() + 60000) + "}";
            // a page of one comparison of the two that match the search and are not published
            String preview = call( server, "maintenance_comparisons_preview", "{" + all + ",\"reset\":true,\"offset\":0,\"blockSize\":1,\"previewCounter\":1,\"searchQuery\":\"Contract\"}" );
            assertTrue( preview.contains( "\"count\":2" ) && preview.contains( "\"owner\":\"alice\"" ), preview );
            // Splitting on the key "guid" counts its occurrences: one occurrence yields two
            // pieces, so length minus one is the number of entries on the page.
            assertEquals( 1, preview.split( "\"guid\"" ).length - 1, preview );
            String suggestions = call( server, "maintenance_comparisons_loadsuggestions", "{\"phrase\":\"Contr\",\"pageCount\":1}" );
            assertTrue( suggestions.contains( "Contract" ), suggestions );
            // the published comparison stays when published ones are not asked for
            String deleted = call( server, "maintenance_comparisons_delete", "{" + all + ",\"published\":false,\"searchQuery\":\"\"}" );
            // The two unpublished Contract comparisons are deleted; Offer is published and
            // excluded by published false.
            assertTrue( deleted.contains( "\"deleted\":2" ), deleted );
            init = call( server, "maintenance_comparisons_init", "" );
            assertTrue( init.contains( "\"count\":1" ) && init.contains( "\"puct\":1" ), init );
        } finally {
            // The store server waits on its input, so it is destroyed here instead of being ended
            // by finish; being in finally, this runs even after a failed assertion and no child is
            // left behind.
            server.process().destroy();
            server.process().waitFor( 30, TimeUnit.SECONDS );
        }
    }

    @Test
    public void backupRestoresDeletedComparisonsAndUserCleanupListsTheirSize( @TempDir Path dir ) throws Exception {
        Server server = startStored( dir );
        byte[] zip;
        try {
            int[] status = new int[1];
            // A GET without body; the status array is reused by the later requests of this test.
            String users = new String( request( server, "GET", "/maintenance/usercleanup", "administrator", null, status ), StandardCharsets.UTF_8 );
            assertEquals( 200, status[0] );
            // alice owns the three comparisons: their size is counted for her
            assertTrue( users.matches( "(?s).*\"displayName\":\"alice\".*\"size\":[1-9][0-9]{3,}.*" ), users );
            zip = request( server, "GET", "/maintenance/backup", "administrator", null, status );
            // ISO-8859-1 maps each byte to exactly one char, so the entry name
            // comparisons/comparisons.zip can be found in the raw archive bytes.
            assertTrue( new String( zip, StandardCharsets.ISO_8859_1 ).contains( "comparisons/comparisons.zip" ), server.out().toString() );
            // With published true all three comparisons go, which the following init confirms with
            // a count of 0.
            call( server, "maintenance_comparisons_delete",
                            "{\"sizeRange\":{\"start\":0,\"end\":100000000},\"dateRange\":{\"start\":0,\"end\":" + (System.currentTimeMillis() + 60000) + "},\"published\":true,\"searchQuery\":\"\"}" );
            assertTrue( call( server, "maintenance_comparisons_init", "" ).contains( "\"count\":0" ) );
            // The backup bytes are posted back unchanged as the request body.
            request( server, "POST", "/maintenance/restore", "administrator", zip, status );
            assertEquals( 200, status[0], server.out().toString() );
        } finally {
            server.process().destroy();
            server.process().waitFor( 30, TimeUnit.SECONDS );
        }
        // after a restart the restored comparisons are back
        String out = finish( start( dir, Launcher.class, "list" ) );
        assertTrue( out.contains( "COMPARISONS [Contract 1, Contract 2, Offer]" ), out );
    }

    /**
     * Sets the port in the configuration, starts the server and runs a scenario on it.
     */
    public static class Launcher {

        public static void main( String[] args ) throws Exception {
            // args[0] is the port passed by start and args[1] the scenario name.
            PDFCServerTest.startServer( args[0] );
            try {
                run( args[1] );
            } catch( Throwable th ) {
                // Any failure in the scenario ends up as a trace in the captured output and an
                // exit code of 1.
                th.printStackTrace();
                System.exit( 1 );
            }
            // a server for requests runs until the test closes its input
            System.in.read();
            System.exit( 0 );
        }

        /** Runs the scenario. */
        @SuppressWarnings( { "rawtypes", "unchecked" } )
        static void run( String scenario ) throws Exception {
            // old, cleanup and list exit the process themselves, so the missing break after old
            // and list never falls through; store breaks and returns to main, which keeps the
            // server running.
            switch( scenario ) {
                case "old":
                    store( "Old", true, false );
                    store( "OldPublic", true, true );
                    store( "OldSmall", false, false );
                    System.exit( 0 );
                case "cleanup": {
                    store( "New", true, false );
                    // The cleanup factory is found among the registered ResultActionFactory
                    // plugins by its extension name; get() throws if none matches, which main
                    // turns into exit code 1.
                    ResultActionFactory factory = PluginManager.get( ResultActionFactory.class ).stream()
                                    .filter( f -> f.getExtensionName().equals( "pdfc.comparison.cleanup" ) ).findFirst().get();
                    // The action runs twice on the same data, first leaving published comparisons
                    // alone and then including them, and the remaining titles are printed after
                    // each run.
                    for( String published : List.of( "false", "true" ) ) {
                        // The action gets the parameters 24 for comparison.olderThan and 1 for
                        // comparison.largerThan, and is executed on an empty result list.
                        factory.createAction( new ResultActionDefinition( "pdfc.comparison.cleanup",
                                        Map.of( "comparison.olderThan", "24", "comparison.largerThan", "1", "comparison.isPublished", published ) ) ).execute( List.of() );
                        System.out.println( "KEPT " + ("true".equals( published ) ? "PUBLISHED TOO " : "") + names() );
                    }
                    System.exit( 0 );
                }
                case "store":
                    store( "Contract 1", true, false );
                    store( "Contract 2", true, false );
                    store( "Offer", true, true );
                    // Waits up to 10 seconds for work on the common pool to settle before the
                    // STORED marker tells the test to go on.
                    ForkJoinPool.commonPool().awaitQuiescence( 10, TimeUnit.SECONDS );
                    System.out.println( "STORED" );
                    break;
                case "list":
                    System.out.println( "COMPARISONS " + names() );
                    System.exit( 0 );
                default:
            }
        }

        /** Stores a comparison of alice, with a document or empty, published or not. */
        static void store( String title, boolean document, boolean published ) throws Exception {
            // Each call creates a new comparison with a fresh GUID, so storing the same title
            // twice gives two comparisons.
            UserAccount alice = account();
            PersistenceFactory factory = PluginManager.getSingleInstance( PersistenceFactory.class );
            // The persistence is created inside a scope of the test account and with its session,
            // so the comparison belongs to that account.
            try( UserAccountScope scope = UserAccountScope.create( alice.getID() ) ) {
                ComparePersistence persistence = factory.createPersistence( GUID.generateNew(), new UserSession( alice.getID(), "s" ), "test" );
                if( document ) {
                    // Only comparisons stored with document true hold the PDF from pdf(); OldSmall
                    // has none, which keeps it below the size threshold of the cleanup.
                    persistence.saveDocument( "a.pdf", 0, new ByteArrayInputStream( pdf() ), true, false );
                }
                persistence.setMetaProperty( "title", title );
                if( published ) {
                    // persistent_public with an empty set publishes the comparison; this is what
                    // the published filters of cleanup and deletion test against.
                    persistence.publish( ComparePersistence.PUBLICATION_MODE.persistent_public, Set.of() );
                }
            }
        }

        /** @return the sorted titles of alice's comparisons */
        static List<String> names() throws Exception {
            // The titles are read under a privileged scope through system access; comparisons for
            // which that access returns null are skipped.
            UserAccount alice = account();
            PersistenceFactory factory = PluginManager.getSingleInstance( PersistenceFactory.class );
            List<String> names = new ArrayList<>();
            try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                for( GUID id : PluginManager.getSingleInstance( com.inet.pdfc.plugin.persistence.UserPersistenceManager.class ).getComparisonsForUser( alice.getID() ).keySet() ) {
                    ComparePersistence persistence = factory.getPersistenceSystemAccess( id );
                    if( persistence != null ) {
                        names.add( persistence.getMetaProperty( "title" ) );
                    }
                }
            }
            // A null comparator sorts in natural order, so the printed list is stable, for example
            // [New, OldSmall].
            names.sort( null );
            return names;
        }

        /** The account alice with the permission to own comparisons, created at the first call. */
        static UserAccount account() {
            // The account is looked up by display name and created only when none matches, so
            // repeated calls, also in later runs on the same folder, return the same account.
            UserManager users = UserManager.getInstance();
            try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                for( GUID id : users.getAllUserAccountIDs() ) {
                    if( users.getUserAccount( id ).getDisplayName().equals( "alice" ) ) {
                        return users.getUserAccount( id );
                    }
                }
                UserAccount account = users.createUserAccount( "alice" );
                // A new account gets the permission to own comparisons, without which it could not
                // store any.
                users.updateUserPermissions( account.getID(), Set.of( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ), Set.of() );
                return account;
            }
        }

        static byte[] pdf() throws IOException {
            // The seed 1 makes the random number, and with it the PDF bytes, the same in every
            // call and run.
            try( PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream() ) {
                doc.addPage( new PDPage() );
                // 2 KB that do not compress
                doc.getDocumentInformation().setCustomMetadataValue( "data", new BigInteger( 16384, new Random( 1 ) ).toString( 36 ) );
                doc.save( out );
                return out.toByteArray();
            }
        }
    }
}
