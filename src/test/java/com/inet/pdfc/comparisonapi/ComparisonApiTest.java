/*
 * Tests the comparison REST API and its MCP tools against a server that runs in a separate JVM.
 * start picks a free port and launches Launcher in a child process, with home, preferences and
 * persistence data in a shared temporary folder. A daemon thread copies the child's output into
 * OUT. Launcher starts the server, creates alice, bob and carol, runs three of alice's comparisons
 * through BehindTheCheck and calls compare_pdfs once against a local HTTPS server. Only then does
 * it print READY with the three GUIDs, which start reads into kept, shared and doomed. Every test
 * signs in through http with HTTP basic and shares this one server, so deletions persist between
 * tests.
 */
package com.inet.pdfc.comparisonapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.security.KeyStore;
import java.util.Map;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.pdfc.server.PDFCServerTest;
import com.inet.pdfc.server.BehindTheCheck;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCServer;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.Permission;
import com.inet.plugin.webapi.api.mcp.McpCallContext;
import com.inet.plugin.webapi.api.mcp.McpToolProvider;
import com.inet.plugin.webapi.api.mcp.McpToolResult;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The REST comparison API below /api/comparison and its MCP tools at /api/mcp, on a server started as
 * {@code java com.inet.pdfc.PDFCServer} in its own process. Users sign in with HTTP basic. The commands on a comparison
 * are checked on comparisons that the server's persistence ran behind the licence check.
 */
public class ComparisonApiTest {

    /**
     * Static, so one folder serves the whole class and exists before start runs.
     */
    @TempDir
    static Path dir;

    /**
     * The child JVM running Launcher; stop ends it after all tests.
     */
    static Process server;

    static int port;

    /** alice's comparisons: kept, published, deleted. */
    static String kept, shared, doomed;

    /**
     * A StringBuffer because the reader thread appends while the tests read it.
     */
    static final StringBuffer OUT = new StringBuffer();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port. The socket is closed again so that the child
        // can bind that port.
        try( ServerSocket socket = new ServerSocket( 0 ) ) {
            port = socket.getLocalPort();
        }
        // The JDK's file-based preferences keep system preferences in .systemPrefs below
        // java.util.prefs.systemRoot; the folder is made in advance.
        Files.createDirectories( dir.resolve( "sysprefs/.systemPrefs" ) );
        // persistence.path puts the comparisons into dir/data. The port is Launcher's only
        // argument.
        List<String> cmd = List.of( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-Djava.awt.headless=true",
                        "-Duser.home=" + dir.resolve( "home" ), "-Djava.util.prefs.userRoot=" + dir.resolve( "prefs" ),
                        "-Djava.util.prefs.systemRoot=" + dir.resolve( "sysprefs" ), "-Dpersistence.path=" + dir.resolve( "data" ), "-cp",
                        System.getProperty( "java.class.path" ), Launcher.class.getName(), String.valueOf( port ) );
        server = new ProcessBuilder( cmd ).directory( dir.toFile() ).redirectErrorStream( true ).start();
        // Copies the output byte by byte, one char per byte, which is enough for the ASCII markers
        // the tests look for. The loop ends when the child closes its output.
        Thread reader = new Thread( () -> {
            try {
                for( int b; (b = server.getInputStream().read()) >= 0; ) {
                    OUT.append( (char)b );
                }
            } catch( IOException ex ) {
                OUT.append( ex );
            }
        } );
        // Daemon, so the thread cannot keep the test JVM alive.
        reader.setDaemon( true );
        reader.start();
        // Checks every 200 ms, up to 600 times (about two minutes), for the READY line. It fails
        // at once with the output so far if the child has died.
        for( int i = 0; i < 600 && !OUT.toString().contains( "READY " ); i++ ) {
            assertTrue( server.isAlive(), OUT.toString() );
            Thread.sleep( 200 );
        }
        // The text after "READY " is split on whitespace. For "READY g1 g2 g3", kept is g1 (no
        // title), shared is g2 (title Contract) and doomed is g3 (title Draft), the order Launcher
        // ran them in.
        String[] ready = OUT.toString().substring( OUT.indexOf( "READY " ) + 6 ).split( "\\s" );
        kept = ready[0];
        shared = ready[1];
        doomed = ready[2];
    }

    @AfterAll
    static void stop() throws Exception {
        // Ends the server and waits up to 30 seconds for it to exit.
        server.destroy();
        server.waitFor( 30, TimeUnit.SECONDS );
    }

    /** A request as the user; returns the status, the location of a redirect and the body. */
    static String http( String method, String path, String user, String contentType, byte[] body ) throws Exception {
        HttpURLConnection con = (HttpURLConnection)new URL( "http://localhost:" + port + path ).openConnection();
        // Redirects are not followed, so a 302 and its Location show up in the result.
        con.setInstanceFollowRedirects( false );
        con.setRequestMethod( method );
        con.setRequestProperty( "Accept", "*/*" );
        // The basic credentials are the user name with an empty password.
        con.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( (user + ":").getBytes( StandardCharsets.UTF_8 ) ) );
        if( body != null ) {
            con.setDoOutput( true );
            con.setRequestProperty( "Content-Type", contentType );
            // The body is written before getResponseCode, which sends the request.
            con.getOutputStream().write( body );
        }
        int code = con.getResponseCode();
        // Codes of 400 and above carry their body in the error stream, which may be null; then the
        // body is empty.
        byte[] answer = code < 400 ? con.getInputStream().readAllBytes() : con.getErrorStream() == null ? new byte[0] : con.getErrorStream().readAllBytes();
        String location = con.getHeaderField( "Location" );
        return code + (location != null ? " -> " + location : "") + " " + new String( answer, StandardCharsets.UTF_8 );
    }

    static String get( String path, String user ) throws Exception {
        return http( "GET", path, user, null, null );
    }

    /** Calls an MCP tool as the user; returns the JSON-RPC answer. */
    static String tool( String name, String arguments, String user ) throws Exception {
        // A JSON-RPC tools/call with a fixed id 7. arguments is inserted as it stands, so it must
        // already be a JSON object.
        return http( "POST", "/api/mcp", user, "application/json",
                        ("{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"tools/call\",\"params\":{\"name\":\"" + name + "\",\"arguments\":" + arguments + "}}")
                                        .getBytes( StandardCharsets.UTF_8 ) );
    }

    /** Uploads the two documents with the form fields, as "name value" pairs, to the command compare as bob. */
    static String compare( String... fields ) throws Exception {
        // A multipart body with boundary XyZ. Each file part carries a generated PDF with its own
        // text, "The text of file1" or "The text of file2", so the two documents differ.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for( String name : new String[] { "file1", "file2" } ) {
            body.write( ("--XyZ\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + ".pdf\"\r\nContent-Type: application/pdf\r\n\r\n")
                            .getBytes( StandardCharsets.UTF_8 ) );
            body.write( pdf( "The text of " + name ) );
            body.write( "\r\n".getBytes( StandardCharsets.UTF_8 ) );
        }
        for( String field : fields ) {
            // Splits at the first space only, so a value may contain spaces. A field without a
            // space fails on pair[1].
            String[] pair = field.split( " ", 2 );
            body.write( ("--XyZ\r\nContent-Disposition: form-data; name=\"" + pair[0] + "\"\r\n\r\n" + pair[1] + "\r\n").getBytes( StandardCharsets.UTF_8 ) );
        }
        // The closing boundary, with its two trailing dashes, ends the form.
        body.write( "--XyZ--\r\n".getBytes( StandardCharsets.UTF_8 ) );
        return http( "POST", "/api/comparison/compare", "bob", "multipart/form-data; boundary=XyZ", body.toByteArray() );
    }

    @Test
    public void compareUploadsAndStopsAtTheLicenseCheck() throws Exception {
        // Without a result type the command answers at once with the GUID, and the comparison
        // shows up in bob's list.
        String answer = compare( "name Offer", "profile Strict" );
        assertTrue( answer.startsWith( "200 {\"guid\":\"" ), answer );
        String guid = answer.substring( 14, answer.length() - 2 );
        assertTrue( get( "/api/comparison/list", "bob" ).contains( guid ) );
        // with a result type the command waits for the comparison, which the licence check stops with its message
        int stops = OUT.toString().split( "] No valid license\\.", -1 ).length;
        String count = compare( "name Offer", "result count" );
        assertTrue( count.equals( "404 The comparison failed." ) && OUT.toString().split( "] No valid license\\.", -1 ).length > stops, count + OUT );
        // an unknown profile is refused with the names of the profiles
        String unknown = compare( "profile Nope" );
        // The 404 text names the unknown profile and lists the known ones, among them Strict.
        assertTrue( unknown.startsWith( "404 " ) && unknown.contains( "Nope" ) && unknown.contains( "Strict" ), unknown );
    }

    @Test
    public void listInfoProfilesAndSettingsOfTheUser() throws Exception {
        // each user lists the own comparisons only
        String list = get( "/api/comparison/list", "alice" );
        assertTrue( list.contains( kept ) && list.contains( shared ), list );
        // carol has no comparisons of her own, and alice's do not appear in her list.
        assertTrue( !get( "/api/comparison/list", "carol" ).contains( kept ) );
        assertTrue( get( "/api/comparison/profiles", "alice" ).contains( "\"name\":\"Strict\"" ) );
        // the settings of a user change the info: hidden header, other color; a wrong color is refused
        assertTrue( get( "/api/comparison/settings?invisible=header&modified=%2300FF00", "carol" ).startsWith( "302 -> http://localhost:" + port + "/api/comparison/info" ) );
        String info = get( "/api/comparison/info", "carol" );
        // Accepts header at the start or anywhere in the invisible array.
        assertTrue( info.contains( "\"invisible\":[\"header\"," ) || info.matches( ".*\"invisible\":\\[[^]]*\"header\".*" ), info );
        assertTrue( info.contains( "\"modified\":\"#00FF00" ) && info.contains( "\"comparisons\":0" ), info );
        // alice has three comparisons, or two once the delete test has run first.
        assertTrue( get( "/api/comparison/info", "alice" ).matches( "200 \\{\"comparisons\":[23],.*" ) );
        // A color without its # and six hex digits is refused with 400.
        assertTrue( get( "/api/comparison/settings?modified=12345", "carol" ).startsWith( "400 " ) );
    }

    @Test
    public void statusAndResultsOfAComparison() throws Exception {
        // FINISHED because Launcher waited for each comparison before printing READY.
        assertTrue( get( "/api/comparison/" + kept + "/status", "alice" ).matches( "200 \\{.*\"state\":\"FINISHED\".*" ), OUT.toString() );
        String count = get( "/api/comparison/" + kept + "/result/count", "alice" );
        // the word that differs: removed and added
        assertEquals( "200 {\"guid\":\"" + kept + "\",\"differences\":2}", count );
        assertTrue( get( "/api/comparison/" + kept + "/result/log", "alice" ).contains( "Text added: 'The quick brown fox leaps'" ) );
        assertTrue( get( "/api/comparison/" + kept + "/result", "alice" ).contains( kept ) );
        assertTrue( get( "/api/comparison/" + kept + "/result/webgui", "alice" ).contains( "/comparison/" + kept ) );
        assertTrue( get( "/api/comparison/" + kept + "/result/pdf", "alice" ).startsWith( "200 %PDF-" ) );
        assertTrue( get( "/api/comparison/" + kept + "/result/report", "alice" ).startsWith( "200 %PDF-" ) );
        // another user's comparison is not found or forbidden
        assertTrue( get( "/api/comparison/" + kept + "/status", "carol" ).startsWith( "403 " ) );
        assertTrue( get( "/api/comparison/" + GUID.generateNew() + "/status", "alice" ).startsWith( "404 " ) );
    }

    @Test
    public void publishShowsTheComparisonToOthersUntilUnpublished() throws Exception {
        assertTrue( get( "/api/comparison/" + shared + "/status", "carol" ).startsWith( "403 " ) );
        // bob may not publish
        assertTrue( get( "/api/comparison/" + shared + "/publish", "bob" ).startsWith( "403 " ) );
        String publish = get( "/api/comparison/" + shared + "/publish", "alice" );
        assertTrue( publish.startsWith( "200 " ), publish );
        assertTrue( get( "/api/comparison/" + shared + "/status", "carol" ).startsWith( "200 " ) );
        // without a title only a one-time publication
        assertTrue( get( "/api/comparison/" + kept + "/publish", "alice" ).startsWith( "400 " ) );
        assertTrue( get( "/api/comparison/" + shared + "/unpublish", "alice" ).startsWith( "200 " ) );
        // After unpublish, carol is forbidden again.
        assertTrue( get( "/api/comparison/" + shared + "/status", "carol" ).startsWith( "403 " ) );
    }

    @Test
    public void deleteAndDeleteAllForTheAdministratorOnly() throws Exception {
        // doomed disappears: status gives 404 and the list no longer holds it.
        assertTrue( get( "/api/comparison/" + doomed + "/delete", "alice" ).startsWith( "200 " ) );
        assertTrue( get( "/api/comparison/" + doomed + "/status", "alice" ).startsWith( "404 " ) );
        assertTrue( !get( "/api/comparison/list", "alice" ).contains( doomed ) );
        // deleteall is refused for alice with a message naming the administrator, and her
        // comparisons stay.
        String refused = get( "/api/comparison/deleteall", "alice" );
        assertTrue( refused.startsWith( "403 " ) && refused.contains( "administrator" ), refused );
        assertTrue( get( "/api/comparison/list", "alice" ).contains( kept ) );
        // The administrator's deleteall answers with a JSON array.
        String all = get( "/api/comparison/deleteall", "administrator" );
        assertTrue( all.startsWith( "200 [" ), all );
    }

    @Test
    public void mcpToolsListProfilesReadResultsAndDownloadOnlyFromPublicHosts() throws Exception {
        String tools = http( "POST", "/api/mcp", "alice", "application/json", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}".getBytes( StandardCharsets.UTF_8 ) );
        assertTrue( tools.contains( "\"compare_pdfs\"" ) && tools.contains( "\"get_comparison_result\"" ) && tools.contains( "\"list_comparison_profiles\"" ), tools );
        String profiles = tool( "list_comparison_profiles", "{}", "alice" );
        assertTrue( profiles.contains( "Strict" ) && profiles.contains( "\"isError\":false" ), profiles );
        // the default profile of compare_pdfs is among them
        assertTrue( profiles.contains( "{\"id\":\"textandstyles\",\"name\":\"Text with styles\"}" ) && profiles.contains( "\"default_profile\":\"textandstyles\"" ), profiles );
        String result = tool( "get_comparison_result", "{\"comparison_id\":\"" + kept + "\"}", "alice" );
        // kept's two differences are both counted as content changes.
        assertTrue( result.contains( "\"status\":\"finished\"" ) && result.contains( "\"differences_total\":2,\"content_changes\":2," ), result );
        // another user's comparison is not found
        assertTrue( tool( "get_comparison_result", "{\"comparison_id\":\"" + kept + "\"}", "carol" ).contains( "\"isError\":true" ) );
        // the documents are downloaded from public https addresses only: a localhost URL is refused before any request,
        // also with the default profile
        String local = "{\"download_url\":\"https://localhost:" + port + "/a.pdf\",\"file_id\":\"1\"}";
        String refused = tool( "compare_pdfs", "{\"original\":" + local + ",\"revised\":" + local + "}", "alice" );
        assertTrue( refused.contains( "not a public address" ) && refused.contains( "\"isError\":true" ), refused );
        // The original uses http, so this call is refused for its scheme instead.
        String plain = tool( "compare_pdfs", "{\"original\":" + local.replace( "https", "http" ) + ",\"revised\":" + local + ",\"profile\":\"Strict\"}", "alice" );
        assertTrue( plain.contains( "must be an https URL" ), plain );
        // with a downloader for local hosts the tool downloads both, compares and the licence check stops the comparison
        assertTrue( OUT.toString().contains( "TOOL true The comparison failed: " ), OUT.toString() );
    }

    /** Starts the server on the port, creates the users and runs alice's comparisons behind the licence check. */
    public static class Launcher {

        /**
         * Order matters: the server runs first, then the users exist, then the comparisons and the
         * tool call run, and READY is printed last.
         */
        public static void main( String[] args ) throws Exception {
            PDFCServerTest.startServer( args[0] );
            try {
                // webapi.core is created if it does not exist yet; every account gets it plus
                // PERMISSION_OWN_COMPARISONS, and alice also gets PERMISSION_PUBLISH.
                Permission api = Permission.valueOfExistingOrCreate( "webapi.core" );
                UserAccount alice = account( "alice", api, PDFCServerPlugin.PERMISSION_OWN_COMPARISONS, PDFCServerPlugin.PERMISSION_PUBLISH );
                UserAccount bob = account( "bob", api, PDFCServerPlugin.PERMISSION_OWN_COMPARISONS );
                account( "carol", api, PDFCServerPlugin.PERMISSION_OWN_COMPARISONS );
                PersistenceFactory factory = PluginManager.getSingleInstance( PersistenceFactory.class );
                StringBuilder ready = new StringBuilder( "READY" );
                // Inside alice's scope the new persistences are created for her.
                try( UserAccountScope scope2 = UserAccountScope.create( alice.getID() ) ) {
                    // null, Contract and Draft give the comparisons kept, shared and doomed in
                    // that order.
                    for( String title : new String[] { null, "Contract", "Draft" } ) {
                        ComparePersistence persistence = factory.createPersistence( GUID.generateNew(), new UserSession( alice.getID(), "s" ), "test" );
                        persistence.saveDocument( "old.pdf", 0, new ByteArrayInputStream( pdf( "The quick brown fox jumps" ) ), true, false );
                        persistence.saveDocument( "new.pdf", 0, new ByteArrayInputStream( pdf( "The quick brown fox leaps" ) ), false, false );
                        if( title != null ) {
                            persistence.setMetaProperty( "title", title );
                        }
                        // Waits up to 60 seconds for BehindTheCheck, so the status is final before
                        // READY.
                        persistence.comparePersistence( new BehindTheCheck() ).get( 60, TimeUnit.SECONDS );
                        ready.append( ' ' ).append( persistence.getGUID() );
                    }
                }
                try( UserAccountScope scope2 = UserAccountScope.create( bob.getID() ) ) {
                    // The tool call runs as bob.
                    System.out.println( "TOOL " + comparePdfsFromLocalhost() );
                }
                // READY follows TOOL, so start returns only after the TOOL line is in OUT.
                System.out.println( ready );
            } catch( Throwable th ) {
                // Any failure prints its stack trace and exits with 1, which the isAlive check in
                // start notices.
                th.printStackTrace();
                System.exit( 1 );
            }
        }

        /**
         * Calls compare_pdfs on two PDFs that a local HTTPS server gives. The tool's downloader refuses local hosts, so
         * it is built through its constructor that takes the client and the rule for the addresses.
         */
        static String comparePdfsFromLocalhost() throws Exception {
            // keytool writes an RSA key pair for localhost, with a matching SAN, into a PKCS12
            // file. waitFor makes sure the file exists before it is loaded.
            Path keys = Files.createTempDirectory( "tls" ).resolve( "keys.p12" );
            new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "keytool" ).toString(), "-genkeypair", "-keystore", keys.toString(), "-storepass",
                            "secret", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-alias", "tls" ).start().waitFor();
            KeyStore store = KeyStore.getInstance( keys.toFile(), "secret".toCharArray() );
            KeyManagerFactory kmf = KeyManagerFactory.getInstance( "SunX509" );
            kmf.init( store, "secret".toCharArray() );
            // The same store serves as key and trust material, so the client trusts the server's
            // own certificate.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance( "PKIX" );
            tmf.init( store );
            SSLContext tls = SSLContext.getInstance( "TLS" );
            tls.init( kmf.getKeyManagers(), tmf.getTrustManagers(), null );
            // Port 0 picks a free port, read back below.
            HttpsServer https = HttpsServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
            https.setHttpsConfigurator( new HttpsConfigurator( tls ) );
            https.createContext( "/", exchange -> {
                // Every path answers with a PDF whose text is the path, so /old.pdf and /new.pdf
                // differ.
                byte[] doc = pdf( exchange.getRequestURI().getPath() );
                exchange.sendResponseHeaders( 200, doc.length );
                exchange.getResponseBody().write( doc );
                exchange.close();
            } );
            https.start();
            // The tool and its downloader are created through constructors opened by reflection.
            // The downloader gets a client that trusts the local certificate and a rule that
            // accepts loopback addresses.
            Class<?> downloader = Class.forName( "com.inet.pdfc.comparisonapi.mcp.PdfDownloader" );
            Constructor<?> newDownloader = downloader.getDeclaredConstructor( HttpClient.class, Predicate.class );
            Constructor<?> newTool = Class.forName( "com.inet.pdfc.comparisonapi.mcp.ComparePdfsTool" ).getDeclaredConstructor( downloader );
            newDownloader.setAccessible( true );
            newTool.setAccessible( true );
            McpToolProvider tool = (McpToolProvider)newTool.newInstance(
                            newDownloader.newInstance( HttpClient.newBuilder().sslContext( tls ).build(), (Predicate<InetAddress>)InetAddress::isLoopbackAddress ) );
            String url = "https://localhost:" + https.getAddress().getPort();
            // The arguments have the same shape as the MCP JSON: original and revised, each with
            // download_url and file_id, and the profile Strict.
            McpToolResult result = tool.call( Map.of( "original", Map.of( "download_url", url + "/old.pdf", "file_id", "1" ), "revised",
                            Map.of( "download_url", url + "/new.pdf", "file_id", "2" ), "profile", "Strict" ), new McpCallContext( null ) );
            // Stops the local server at once, without waiting for open exchanges.
            https.stop( 0 );
            // The line reads, for example, "true The comparison failed: …" once the licence check
            // stops the comparison.
            return result.isError() + " " + result.getText();
        }

        static UserAccount account( String name, Permission... permissions ) {
            // A privileged scope creates the account and grants the given permissions, with an
            // empty second set.
            try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                UserAccount account = UserManager.getInstance().createUserAccount( name );
                UserManager.getInstance().updateUserPermissions( account.getID(), Set.of( permissions ), Set.of() );
                return account;
            }
        }
    }

    /**
     * Returns a one-page PDF with one line of Helvetica 14 point at x 72, y 700.
     */
    static byte[] pdf( String text ) throws IOException {
        try( PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream() ) {
            PDPage page = new PDPage();
            doc.addPage( page );
            try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                cs.beginText();
                cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 14 );
                cs.newLineAtOffset( 72, 700 );
                cs.showText( text );
                cs.endText();
            }
            doc.save( out );
            return out.toByteArray();
        }
    }
}
