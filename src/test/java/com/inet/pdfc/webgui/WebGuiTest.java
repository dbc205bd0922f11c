/*
 * Runs the web GUI tests against one server process started once for the class and shared by all
 * tests, so data and profiles one test changes are seen by the others. The process runs Launcher,
 * which starts the server, creates the test user, stores and compares one comparison and prints a
 * READY line with its id. start() reads the child's output until that line and keeps the id in
 * guid. Tests act through three channels, all signed in as the same user: call and upload for HTTP
 * service methods, Socket for websocket events, and Browser, which drives headless Chromium over
 * DevTools and polls page expressions with await.
 */
package com.inet.pdfc.webgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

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
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCServer;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManagerImpl;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;

/**
 * The comparison page of the web GUI on a server started as {@code java com.inet.pdfc.PDFCServer} in its own process:
 * the page in headless Chromium, its service methods over HTTP and its events over the websocket, as the page calls
 * them. The views are checked on a comparison that the server's persistence ran behind the licence check.
 */
public class WebGuiTest {

    /**
     * Created once for the class; it holds the server's home, preferences, persistence data and
     * each browser's profile directory, so the server process writes none of the real user's
     * settings.
     */
    @TempDir
    static Path dir;

    /**
     * The server process; stop() ends it after all tests.
     */
    static Process server;

    /**
     * The server's HTTP and websocket port, picked free in start() and passed to Launcher as its
     * only argument.
     */
    static int port;

    /**
     * The id of the comparison that Launcher stored and compared, read from its READY line.
     */
    static String guid;

    /**
     * Everything the server process printed, with stdout and stderr merged. It is a StringBuffer
     * because the reader thread appends while test threads read it. It is added to assertion
     * messages so that a failure shows the server's log.
     */
    static final StringBuffer OUT = new StringBuffer();

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed again at once so
        // the server process can bind that port.
        try( ServerSocket socket = new ServerSocket( 0 ) ) {
            port = socket.getLocalPort();
        }
        // The system preferences root points into the temp directory, and its .systemPrefs
        // subfolder is made in advance so the preferences store finds it there.
        Files.createDirectories( dir.resolve( "sysprefs/.systemPrefs" ) );
        // The child uses the same JVM and class path as the test. Headless mode lets it render
        // previews without a display.
        List<String> cmd = List.of( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-Djava.awt.headless=true",
                        "-Duser.home=" + dir.resolve( "home" ), "-Djava.util.prefs.userRoot=" + dir.resolve( "prefs" ),
                        "-Djava.util.prefs.systemRoot=" + dir.resolve( "sysprefs" ), "-Dpersistence.path=" + dir.resolve( "data" ), "-cp",
                        PDFCServerTest.classPath(), Launcher.class.getName(), String.valueOf( port ) );
        // Merging stderr into stdout leaves one stream, which the reader thread drains; an
        // undrained pipe can fill and block the child.
        server = new ProcessBuilder( cmd ).directory( dir.toFile() ).redirectErrorStream( true ).start();
        Thread reader = new Thread( () -> {
            try {
                server.getInputStream().transferTo( new java.io.OutputStream() {
                    @Override
                    public void write( int b ) {
                        // Each byte becomes one char, which keeps ASCII text such as the READY
                        // marker intact.
                        OUT.append( (char)b );
                    }
                } );
            } catch( IOException ex ) {
                OUT.append( ex );
            }
        } );
        // A daemon thread, so that blocking on the child's output does not keep the test JVM
        // alive.
        reader.setDaemon( true );
        reader.start();
        // Waits at most 600 × 200 ms = 120 seconds for the marker. It fails at once with the
        // output so far if the process has ended, for example after Launcher's System.exit(1).
        for( int i = 0; i < 600 && !OUT.toString().contains( "READY " ); i++ ) {
            assertTrue( server.isAlive(), OUT.toString() );
            Thread.sleep( 200 );
        }
        String out = OUT.toString();
        assertTrue( out.contains( "READY " ), out );
        // The id is the text after "READY " up to the next whitespace: output ending in "READY
        // 4f2a\n" gives guid "4f2a".
        guid = out.substring( out.indexOf( "READY " ) + 6 ).split( "\\s" )[0];
    }


    @AfterAll
    static void stop() throws Exception {
        // destroy asks the process to end; the wait is bounded to 30 seconds and does not fail if
        // it takes longer.
        server.destroy();
        server.waitFor( 30, TimeUnit.SECONDS );
    }

    /** Calls a service method of the page as alice; returns status and body. */
    static String call( String method, String json ) throws Exception {
        // The method name becomes the last path segment under /comparison/. The result joins
        // status and body, such as "200 {...}", so tests check it with startsWith("200") or
        // contains.
        HttpURLConnection con = open( "/comparison/" + method );
        con.setRequestMethod( "POST" );
        con.setDoOutput( true );
        con.setRequestProperty( "Content-Type", "application/json" );
        con.getOutputStream().write( json.getBytes( StandardCharsets.UTF_8 ) );
        return answer( con );
    }

    /** Calls a service method with files as the page does (multipart: "data" and "attachment0"). */
    static String upload( String method, String json, String name, byte[] file ) throws Exception {
        HttpURLConnection con = open( "/comparison/" + method );
        con.setRequestMethod( "POST" );
        con.setDoOutput( true );
        // The fixed boundary XyZ separates the parts, so neither the JSON nor the file bytes may
        // contain the line "--XyZ".
        con.setRequestProperty( "Content-Type", "multipart/form-data; boundary=XyZ" );
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The "data" part carries the request JSON and the "attachment0" part carries the file
        // under the given name. The file's bytes go in raw, followed by the closing delimiter
        // "--XyZ--".
        body.write( ("--XyZ\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n" + json + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"attachment0\"; filename=\""
                        + name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes( StandardCharsets.UTF_8 ) );
        body.write( file );
        body.write( "\r\n--XyZ--\r\n".getBytes( StandardCharsets.UTF_8 ) );
        con.getOutputStream().write( body.toByteArray() );
        return answer( con );
    }

    static HttpURLConnection open( String path ) throws Exception {
        HttpURLConnection con = (HttpURLConnection)new URL( "http://localhost:" + port + path ).openConnection();
        // Every request signs in as alice with an empty password; the header carries the Base64
        // form of "alice:".
        con.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( "alice:".getBytes( StandardCharsets.UTF_8 ) ) );
        return con;
    }

    static String answer( HttpURLConnection con ) throws IOException {
        int code = con.getResponseCode();
        // For an error status HttpURLConnection throws on getInputStream, so the body is read from
        // the error stream instead. A 404 therefore becomes "404 " followed by the server's error
        // body.
        byte[] body = (code < 400 ? con.getInputStream() : con.getErrorStream()).readAllBytes();
        return code + " " + new String( body, StandardCharsets.UTF_8 );
    }

    static byte[] download( String path ) throws Exception {
        HttpURLConnection con = open( path );
        // On any status but 200 the failure message shows the path and the server's output.
        assertEquals( 200, con.getResponseCode(), path + " " + OUT );
        return con.getInputStream().readAllBytes();
    }

    /** The page in headless Chromium, driven over its DevTools websocket. */
    static class Browser implements AutoCloseable {

        /**
         * The Chromium process, ended by close().
         */
        final Process process;

        /**
         * The DevTools websocket of the page target. Every text message on it, answers and events
         * alike, goes into answers.
         */
        final Session devtools;

        final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();

        /**
         * The id of the last command sent. Each command takes the next one so that its answer can
         * be told apart from other messages.
         */
        int id;

        Browser( String path ) throws Exception {
            int debugPort;
            try( ServerSocket socket = new ServerSocket( 0 ) ) {
                debugPort = socket.getLocalPort();
            }
            // A new user-data directory under dir gives each browser an empty profile of its own.
            // Output is discarded because only the DevTools endpoint is used, and
            // remote-allow-origins lets the websocket client connect.
            process = new ProcessBuilder( "chromium", "--headless", "--no-sandbox", "--disable-gpu", "--remote-debugging-port=" + debugPort,
                            "--remote-allow-origins=*", "--user-data-dir=" + Files.createTempDirectory( dir, "chromium" ),
                            "about:blank" ).redirectErrorStream( true ).redirectOutput( ProcessBuilder.Redirect.DISCARD ).start();
            String list = "";
            // Polls the target listing every 200 ms, at most 100 times (20 seconds), until a
            // target of type page appears. Connection errors are ignored while the browser is not
            // yet listening. The match relies on the listing's spacing after the colon.
            for( int i = 0; i < 100 && !list.contains( "\"type\": \"page\"" ); i++ ) {
                Thread.sleep( 200 );
                try {
                    list = new String( new URL( "http://127.0.0.1:" + debugPort + "/json/list" ).openStream().readAllBytes(), StandardCharsets.UTF_8 );
                } catch( IOException ex ) {
                    // not listening yet
                }
            }
            String page = list.substring( list.indexOf( "\"type\": \"page\"" ) );
            page = page.substring( page.indexOf( "ws://" ), page.indexOf( '"', page.indexOf( "ws://" ) ) );
            // The endpoint only installs the queueing handler on open; all reading happens in
            // command.
            devtools = ContainerProvider.getWebSocketContainer().connectToServer( new Endpoint() {
                @Override
                public void onOpen( Session s, EndpointConfig config ) {
                    s.addMessageHandler( String.class, (MessageHandler.Whole<String>)answers::add );
                }
            }, ClientEndpointConfig.Builder.create().build(), URI.create( page ) );
            // alice signs in with the requests of the page
            command( "Network.enable", "{}" );
            // Sent after Network.enable and before Page.navigate, so the page's first load and all
            // its later requests already carry the Basic header.
            command( "Network.setExtraHTTPHeaders", "{\"headers\":{\"Authorization\":\"Basic "
                            + Base64.getEncoder().encodeToString( "alice:".getBytes( StandardCharsets.UTF_8 ) ) + "\"}}" );
            // The constructor does not wait for the page to load; tests poll its state with await
            // instead.
            command( "Page.navigate", "{\"url\":\"http://localhost:" + port + path + "\"}" );
        }

        /** Sends a DevTools command and returns its answer. */
        String command( String method, String params ) throws Exception {
            int call = ++id;
            devtools.getBasicRemote().sendText( "{\"id\":" + call + ",\"method\":\"" + method + "\",\"params\":" + params + "}" );
            // Each poll waits up to 60 seconds. Messages that are not this command's answer, such
            // as network events or earlier answers, are dropped. The prefix includes the comma, so
            // for call 1 an answer starting "{\"id\":12," does not match; it also relies on id
            // being the answer's first key.
            for( String m; (m = answers.poll( 60, TimeUnit.SECONDS )) != null; ) {
                if( m.startsWith( "{\"id\":" + call + "," ) ) {
                    return m;
                }
            }
            throw new AssertionError( "no answer of the page" );
        }

        /** Waits up to 30 seconds until the script expression is true (not empty) in the page and returns its value. */
        String await( String expression ) throws Exception {
            // The expression is evaluated in the page every 100 ms inside a promise, and an
            // exception counts as not yet. After 30 seconds the promise resolves with the last
            // value, so a timeout returns text such as "false" or "undefined" rather than an
            // error. Hence tests write "condition && value" to read a value only once a condition
            // holds. They add "|| true" to actions like click(), which return undefined.
            String poll = "new Promise( r => { let t = Date.now(); (function f() { let v; try { v = (" + expression
                            + "); } catch( e ) {} if( v || Date.now() - t > 30000 ) r( String( v ) ); else setTimeout( f, 100 ); })(); } )";
            // The script travels as a JSON string literal. With awaitPromise the answer comes only
            // after the promise resolves, and returnByValue puts the string itself into the
            // answer.
            String m = command( "Runtime.evaluate", "{\"expression\":" + new com.inet.lib.json.Json().toJson( poll ) + ",\"awaitPromise\":true,\"returnByValue\":true}" );
            // The value sits two levels down in the answer, under result and then result again.
            Map<?, ?> result = (Map<?, ?>)((Map<?, ?>)new com.inet.lib.json.Json().fromJson( m, Map.class ).get( "result" )).get( "result" );
            return String.valueOf( result.get( "value" ) );
        }

        @Override
        public void close() throws Exception {
            // The DevTools session is closed before the browser, then the process gets up to 10
            // seconds to exit.
            devtools.close();
            process.destroy();
            process.waitFor( 10, TimeUnit.SECONDS );
        }
    }

    /** A websocket of alice, as the page opens it; the events received are queued. */
    static class Socket extends Endpoint implements AutoCloseable {

        /**
         * Every message received, in arrival order, with binary ones decoded; await consumes them.
         */
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

        Session session;

        Socket() throws Exception {
            // The configurator adds the Basic header to the handshake, so the server sees the same
            // user as call and the browser do.
            ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator( new ClientEndpointConfig.Configurator() {
                @Override
                public void beforeRequest( java.util.Map<String, List<String>> headers ) {
                    headers.put( "Authorization", List.of( "Basic " + Base64.getEncoder().encodeToString( "alice:".getBytes( StandardCharsets.UTF_8 ) ) ) );
                }
            } ).build();
            // Connecting with this endpoint calls onOpen, which installs the handlers before any
            // event can arrive.
            session = ContainerProvider.getWebSocketContainer().connectToServer( this, config, URI.create( "ws://localhost:" + port + "/websocket" ) );
        }

        @Override
        public void onOpen( Session s, EndpointConfig config ) {
            s.addMessageHandler( String.class, (MessageHandler.Whole<String>)events::add );
            // Binary frames are decoded as UTF-8 so that await can match them like text messages.
            s.addMessageHandler( java.nio.ByteBuffer.class, (MessageHandler.Whole<java.nio.ByteBuffer>)b -> events.add( StandardCharsets.UTF_8.decode( b ).toString() ) );
        }

        void send( String event, String data ) throws IOException {
            // data is inserted as raw JSON, so callers pass an object or the null literal, not a
            // quoted string.
            session.getBasicRemote().sendText( "{\"event\":\"" + event + "\",\"data\":" + data + "}" );
        }

        /** Waits for the event and returns its message. */
        String await( String event ) throws InterruptedException {
            // Each poll waits up to 30 seconds for the next message. Events with other names are
            // dropped, so a later await cannot find an event skipped here. Matching relies on
            // "event" being the message's first key.
            for( String m; (m = events.poll( 30, TimeUnit.SECONDS )) != null; ) {
                if( m.startsWith( "{\"event\":\"" + event + "\"" ) ) {
                    return m;
                }
            }
            throw new AssertionError( "no event " + event + ": " + OUT );
        }

        @Override
        public void close() throws IOException {
            session.close();
        }
    }

    @Test
    public void pageOpensAndConnects() throws Exception {
        // The first operand of the awaited expression stays empty until doc-first is filled, so
        // the joined names and title are read only once the page holds the comparison's data.
        try( Browser page = new Browser( "/comparison/" + guid ) ) {
            // the page connected and got the comparison of the address: its documents, title and profiles
            assertEquals( "old.pdf|new.pdf|Contract", page.await( "document.getElementById( 'doc-first' ).textContent && [ 'doc-first', 'doc-second' ]"
                            + ".map( id => document.getElementById( id ).textContent ).join( '|' ) + '|' + document.getElementById( 'title' ).value" ) );
            // Parsing fails outright if the await timed out with a non-number such as "undefined".
            assertTrue( Integer.parseInt( page.await( "document.getElementById( 'profiles' ).options.length" ) ) >= 2 );
            // to the list: the page disconnects from the comparison and connects to the list of alice's comparisons
            page.await( "document.getElementById( 'nav-list' ).click() || true" );
            // The list shows the launcher's comparison by its two document names joined with " /
            // ".
            assertTrue( page.await( "document.getElementById( 'comparisons' ).textContent" ).contains( "old.pdf / new.pdf" ) );
            // its title, not the name of its first document
            assertEquals( "Contract", page.await( "document.querySelector( '#row-" + guid + " input' ).value" ) );
        }
    }

    @Test
    public void uploadThenCompareStopsAtTheLicenseCheck() throws Exception {
        // Opening /comparison without an id makes the page start a new comparison and put its id
        // into the address.
        try( Browser page = new Browser( "/comparison" ) ) {
            // a new comparison: the page shows its address
            String id = page.await( "location.pathname.length > 12 && location.pathname.substring( 12 )" );
            // The first %s is the side flag, true for the first document. The second is the file
            // name, which the multipart attachment also carries.
            String upload = "{\"guid\":\"" + id + "\",\"first\":%s,\"attachments\":[{\"name\":\"%s\",\"lastModified\":0}]}";
            // Uploads go over HTTP as the same user while the browser watches; the page learns of
            // the second name from the server.
            assertTrue( upload( "uploaddocument", String.format( upload, true, "a.pdf" ), "a.pdf", pdf( "one" ) ).startsWith( "200" ), OUT.toString() );
            assertTrue( upload( "uploaddocument", String.format( upload, false, "b.pdf" ), "b.pdf", pdf( "two" ) ).startsWith( "200" ) );
            assertEquals( "b.pdf", page.await( "document.getElementById( 'doc-second' ).textContent" ) );
            // the page removes the second document
            page.await( "document.getElementById( 'clear-second' ).click() || true" );
            // Awaiting the conjunction waits until the clear button has emptied the second
            // document's name.
            assertEquals( "cleared", page.await( "document.getElementById( 'doc-second' ).textContent === '' && 'cleared'" ) );
            // A third document takes the cleared second place, so the comparison can run.
            assertTrue( upload( "uploaddocument", String.format( upload, false, "c.pdf" ), "c.pdf", pdf( "three" ) ).startsWith( "200" ) );
            // a document without password opens with any
            assertTrue( call( "setpassword", "{\"guid\":\"" + id + "\",\"first\":true,\"password\":\"x\"}" ).contains( "\"success\":true" ) );
            // compare from the page: the comparison ends at the licence check
            page.await( "document.getElementById( 'execute' ).click() || true" );
            // Waits until the state text mentions the licence.
            page.await( "document.getElementById( 'state' ).textContent.includes( 'license' )" );
            // the end of the comparison that follows keeps the licence error as its state
            Thread.sleep( 3000 );
            // Read again after the pause: a later update at the comparison's end must not have
            // replaced the licence error.
            String state = page.await( "document.getElementById( 'state' ).textContent" );
            assertTrue( state.startsWith( "No valid license." ), state );
            // stop ends the new comparison's work on the server.
            assertTrue( call( "stop", "{\"guid\":\"" + id + "\"}" ).startsWith( "200" ) );
        }
    }

    @Test
    public void viewsOfTheComparison() throws Exception {
        try( Browser page = new Browser( "/comparison/" + guid ) ) {
            // visibility settings of the difference types, with their colours
            assertTrue( page.await( "document.getElementById( 'visibility' ).textContent" ).contains( "Added or removed" ) );
            // The count must be a number not starting with 0, that is, at least one colour input.
            assertTrue( page.await( "document.querySelectorAll( '#visibility input[type=color]' ).length" ).matches( "[1-9].*" ) );
            // the preview of the first document
            assertTrue( page.await( "document.getElementById( 'preview-first' ).src" ).contains( "/comparison/preview?" ) );
        }
        // the small preview of a letter-sized page: a quarter of its 612 points
        assertEquals( 153, ImageIO.read( new ByteArrayInputStream( download( "/comparison/preview?guid=" + guid + "&first=true&size=S" ) ) ).getWidth() );
        // the view options are kept for the user
        assertTrue( call( "viewoptions", "{\"zoom\":\"150\"}" ).startsWith( "200" ) );
    }

    @Test
    public void myComparisons() throws Exception {
        // The socket does what the page does, without a browser: connect with a null guid creates
        // a new comparison.
        try( Socket socket = new Socket() ) {
            // a new comparison to work on: the page's connect without an address creates it
            socket.send( "connect", "{\"guid\":null}" );
            String initial = socket.await( "initialdata" );
            // The id is the text after "\"guid\":\"" (8 characters) up to the next quote.
            String id = initial.substring( initial.indexOf( "\"guid\":\"" ) + 8 ).split( "\"" )[0];
            socket.send( "titlechanged", "{\"guid\":\"" + id + "\",\"title\":\"Offer\"}" );
            // Titled "Offer" before the disconnect, so the search below can tell it apart from the
            // launcher's "Contract".
            socket.send( "disconnect", "{\"guid\":\"" + id + "\",\"searchActive\":false}" );
            socket.send( "mycomparisons.connect", "{}" );
            // Only the user's own comparisons (showPublic false) are searched for the phrase.
            socket.send( "mycomparisons.executesearch", "{\"phrase\":\"Contract\",\"showPublic\":false,\"sorting\":\"date\",\"viewSize\":100}" );
            String found = socket.await( "mycomparisons.searchresult" );
            // The search finds the launcher's comparison titled Contract but not the new one
            // titled Offer.
            assertTrue( found.contains( guid ) && !found.contains( id ), found );
            assertTrue( call( "getcomparisons", "{}" ).contains( "\"title\":\"Offer\"" ) );
            assertTrue( call( "publish", "{\"guid\":\"" + id + "\"}" ).startsWith( "200" ) );
            // (?s) lets .* span lines, [^}]* keeps the match within the same entry, and the
            // lookahead requires its publishing value not to begin with private or none.
            assertTrue( call( "getcomparisons", "{}" ).matches( "(?s).*\"guid\":\"" + id + "\",[^}]*\"publishing\":\"(?!private|none).*" ) );
            assertTrue( call( "unpublish", "{\"guid\":\"" + id + "\"}" ).startsWith( "200" ) );
            assertTrue( call( "delete", "{\"guid\":\"" + id + "\"}" ).startsWith( "200" ) );
            // After deletion the id appears nowhere in the list.
            assertTrue( !call( "getcomparisons", "{}" ).contains( id ) );
        }
    }

    @Test
    public void myComparisonsOfferPublishOrUnpublish() throws Exception {
        // The "#list" fragment opens the page on its list view.
        try( Browser page = new Browser( "/comparison#list" ) ) {
            // The third button in the launcher's comparison row toggles publishing.
            String button = "document.querySelectorAll( '#row-" + guid + " button' )[2]";
            // a private comparison is offered to be published, a published one to be unpublished
            assertEquals( "Publish", page.await( button + ".textContent" ) );
            page.await( button + ".click() || true" );
            // The conjunction waits until the text has changed; a timeout would return "false" and
            // fail the assertion.
            assertEquals( "Unpublish", page.await( button + ".textContent === 'Unpublish' && " + button + ".textContent" ) );
            page.await( button + ".click() || true" );
            // The second click makes the comparison private again, the state the shared server had
            // before.
            assertEquals( "Publish", page.await( button + ".textContent === 'Publish' && " + button + ".textContent" ) );
        }
    }

    @Test
    public void visibilityOfTheFilters() throws Exception {
        // A comma-separated list of the seven filter keys, saved into the new profile below.
        String filters = "HEADERFOOTER,MULTICOLUMN,BASELINETABLE,PAGERANGE,REGEXP,AREA,INVISIBLEELEMENTS";
        String created = call( "profile.create", "{\"name\":\"All filters\",\"sourceProfileId\":\"paged\"}" );
        // The profile id is the text after "\"id\":\"" (6 characters) up to the next quote.
        String id = created.substring( created.indexOf( "\"id\":\"" ) + 6 ).split( "\"" )[0];
        assertTrue( call( "profile.sidebar.save", "{\"profileId\":\"" + id + "\",\"key\":\"FILTERS\",\"value\":\"" + filters + "\"}" ).contains( "\"saved\":true" ) );
        try( Browser page = new Browser( "/comparison/" + guid ) ) {
            page.await( "document.getElementById( 'visibility' ).textContent" );
            // Setting the value and dispatching change is how the page notices a profile chosen by
            // the user.
            page.await( "(p => { p.value = '" + id + "'; p.dispatchEvent( new Event( 'change' ) ); })( document.getElementById( 'profiles' ) ) || true" );
            // the visualisation of each filter with its name and tooltip
            String shown = page.await( "document.querySelectorAll( '#visibility label' ).length > 12 && [ ...document.querySelectorAll( '#visibility label' ) ]"
                            + ".map( l => l.textContent.trim() + '=' + l.title ).join( '|' )" );
            // Each filter appears as a label whose text is followed by "=" and its tooltip.
            for( String name : List.of( "Header and footer", "Columns", "Tables", "Pages not compared", "Text patterns", "Filtered areas", "Invisible elements" ) ) {
                assertTrue( shown.contains( name + "=" ), name + ": " + shown );
            }
            // Neither text nor tooltip may contain "$", and no tooltip before a separator may be
            // empty.
            assertTrue( !shown.contains( "$" ) && !shown.contains( "=|" ), shown );
        }
    }

    @Test
    public void profileSidebar() throws Exception {
        try( Browser page = new Browser( "/comparison" ) ) {
            String select = "document.getElementById( 'profiles' )";
            // the settings of the comparison's profile, in English
            assertTrue( page.await( "document.querySelectorAll( '#sidebar legend' ).length && document.getElementById( 'sidebar' ).textContent" ).contains( "Compare images" ) );
            // No raw setting key, such as those starting with "pdfc.", may show in the sidebar.
            assertTrue( !page.await( "document.getElementById( 'sidebar' ).textContent" ).contains( "pdfc." ) );
            // documents with the same header and footer on each page: the sidebar recommends to leave them out
            String id = page.await( "location.pathname.length > 12 && location.pathname.substring( 12 )" );
            // The %s pair fills in the side flag and the file's base name.
            String upload = "{\"guid\":\"" + id + "\",\"first\":%s,\"attachments\":[{\"name\":\"%s.pdf\",\"lastModified\":0}]}";
            // Both three-page PDFs share header and footer and differ only in the body word.
            upload( "uploaddocument", String.format( upload, true, "a" ), "a.pdf", pdfWithHeader( "jumps" ) );
            upload( "uploaddocument", String.format( upload, false, "b" ), "b.pdf", pdfWithHeader( "leaps" ) );
            assertEquals( "Recommended: Header and footer = automatic", page.await( "document.getElementById( 'profile-recommendations' ).textContent" ) );
            // another profile for the comparison: it stays when the page is opened again
            page.await( "(p => { p.value = 'paged'; p.dispatchEvent( new Event( 'change' ) ); })( " + select + " ) || true" );
            // The sidebar's first select shows strict once the settings of the paged profile are
            // loaded.
            page.await( "document.querySelector( '#sidebar select' ).value === 'strict'" );
            // A second browser on the same comparison must show the stored choice, whose option
            // text is "Strict".
            try( Browser again = new Browser( "/comparison/" + id ) ) {
                assertEquals( "Strict", again.await( select + ".selectedOptions.length && " + select + ".selectedOptions[0].text" ) );
            }
            // a copy of it: a setting of the sidebar is saved
            page.await( "(window.prompt = () => 'Sidebar') && document.getElementById( 'profile-create' ).click() || true" );
            // window.prompt was replaced to return 'Sidebar', so the create button gets its name
            // without a dialog; this waits for the new copy to be selected.
            page.await( select + ".selectedOptions[0].text === 'Sidebar'" );
            String columns = "[ ...document.querySelectorAll( '#sidebar label' ) ].find( l => l.textContent.trim() === 'Multiple columns' ).querySelector( 'input' )";
            // Clicks only if unchecked, so that the step cannot switch the setting back off.
            page.await( "!" + columns + ".checked && (" + columns + ".click() || true)" );
            // The sidebar setting and the visibility list update together: Columns appears there
            // once it is checked.
            assertEquals( "true", page.await( columns + ".checked && [ ...document.querySelectorAll( '#visibility label' ) ].some( l => l.textContent.includes( 'Columns' ) )" ) );
            // a filter that is not available: cleaning up removes it
            String problems = "document.getElementById( 'profile-problems' ).textContent";
            // The unknown filter is saved for the selected profile through the service, bypassing
            // the page.
            assertTrue( call( "profile.sidebar.save", "{\"profileId\":\"" + page.await( select + ".value" ) + "\",\"key\":\"FILTERS\",\"value\":\"MULTICOLUMN,NOSUCHFILTER\"}" )
                            .contains( "\"saved\":true" ) );
            // Dispatching change again makes the page reload the profile and report its problems.
            page.await( select + ".dispatchEvent( new Event( 'change' ) ) || true" );
            // named with the label of the setting
            assertEquals( "true", page.await( problems + ".includes( 'The value NOSUCHFILTER of Filters is not available.' )" ) );
            // Cleanup removes the unknown value, so the problem text no longer names it.
            page.await( "document.getElementById( 'profile-cleanup' ).click() || true" );
            assertEquals( "true", page.await( "!" + problems + ".includes( 'NOSUCHFILTER' )" ) );
            // the defaults of Strict again: the copy is gone
            page.await( "document.getElementById( 'profile-defaults' ).click() || true" );
            // Defaults on the copy deletes it and selects Strict again.
            assertEquals( "Strict", page.await( "![ ..." + select + ".options ].some( o => o.text === 'Sidebar' ) && " + select + ".selectedOptions[0].text === 'Strict' && 'Strict'" ) );
            assertEquals( "true", page.await( "document.getElementById( 'message' ).textContent === ''" ) );
            // the hidden default profile is shown again
            page.await( "document.querySelector( '#profile-restore button' ).click() || true" );
            // The ocr profile, hidden by Launcher's blacklist, is listed again, and the restore
            // button is gone.
            assertEquals( "true", page.await( "[ ..." + select + ".options ].some( o => o.value === 'ocr' ) && !document.querySelector( '#profile-restore button' )" ) );
        }
    }

    @Test
    public void changeOfAProfileOfTheProgram() throws Exception {
        // With an empty request deleteprofile answers with the profile list. replaceAll with a
        // pattern over the whole text keeps only the captured id, here of the Continuous entry
        // whose source is null. If nothing matches, the whole answer stays and the later steps
        // fail.
        String listed = call( "deleteprofile", "{}" );
        String id = listed.replaceAll( "(?s).*\"id\":\"([^\"]+)\",\"name\":\"Continuous\",\"sourceDefaultProfileId\":null.*", "$1" );
        String mode = "\"pdfc.group.paging.mode\":";
        // Saving answers with exactly this text, with no validation message.
        assertEquals( "200 {\"saved\":true,\"validation\":null}", call( "profile.sidebar.save", "{\"profileId\":\"" + id + "\",\"key\":\"pdfc.group.paging.mode\",\"value\":\"strict\"}" ) );
        // the change is kept in a copy of the user that names the profile; the profile that all users share stays
        listed = call( "deleteprofile", "{}" );
        // The user's copy is the Continuous entry whose source is the shared profile's id.
        String copy = listed.replaceAll( "(?s).*\"id\":\"([^\"]+)\",\"name\":\"Continuous\",\"sourceDefaultProfileId\":\"" + id + "\".*", "$1" );
        // Only the copy holds strict; the shared profile still says continuous.
        assertTrue( call( "profile.sidebar.ui", "{\"profileId\":\"" + copy + "\"}" ).contains( mode + "\"strict\"" ), listed );
        assertTrue( call( "profile.sidebar.ui", "{\"profileId\":\"" + id + "\"}" ).contains( mode + "\"continuous\"" ) );
        // "Defaults" removes the copy
        String defaults = call( "profile.sidebar.defaults", "{\"profileId\":\"" + copy + "\"}" );
        // Defaults answers with the shared profile first, and the copy no longer appears.
        assertTrue( defaults.startsWith( "200 {\"id\":\"" + id + "\"" ) && !defaults.contains( copy ), defaults );
    }

    @Test
    public void newProfileFromAChangedProfileOfTheProgram() throws Exception {
        try( Browser page = new Browser( "/comparison" ) ) {
            String select = "document.getElementById( 'profiles' )", selected = select + ".selectedOptions[0].text";
            // %s becomes the name that the replaced prompt returns to the create button.
            String create = "(window.prompt = () => '%s') && document.getElementById( 'profile-create' ).click() || true";
            // "Page mode" of "Text with styles" to strict: the user's copy stands in its place, first
            page.await( "(p => p.options.length && (p.value = 'textandstyles') && p.dispatchEvent( new Event( 'change' ) ))( " + select + " )" );
            // Changes page mode to strict only if it is not already strict, dispatching change as
            // a user's choice would.
            page.await( "(s => s.value !== 'strict' && (s.value = 'strict') && s.dispatchEvent( new Event( 'change' ) ))( document.querySelector( '#sidebar select' ) )" );
            // The selection now holds the user's copy, whose value is no longer textandstyles,
            // listed first under the same text.
            assertEquals( "Text with styles", page.await( select + ".value !== 'textandstyles' && " + select + ".selectedIndex === 0 && " + selected ) );
            // "New" from the copy, then from a profile made with "New"
            page.await( String.format( create, "Sidebar copy" ) );
            assertEquals( "Sidebar copy", page.await( selected + " === 'Sidebar copy' && " + selected ) );
            page.await( String.format( create, "Sidebar copy 2" ) );
            assertEquals( "Sidebar copy 2", page.await( selected + " === 'Sidebar copy 2' && " + selected ) );
            page.await( String.format( create, "Sidebar copy" ) );
            // A second profile with an existing name is refused with this message.
            assertEquals( "The profile could not be created. Choose another name.", page.await( "document.getElementById( 'message' ).textContent" ) );
            // "Text with styles" as it came, for the other tests; "Defaults" once the page has shown what it asked for the selection
            page.await( "(f => { window.pending = 0; window.fetch = (...a) => { window.pending++; return f( ...a ).finally( () => window.pending-- ); }; })( window.fetch ) || true" );
            // A marker element in the visibility list vanishes once the page rebuilds the list for
            // the next selection.
            page.await( "(document.getElementById( 'visibility' ).appendChild( document.createElement( 'i' ) ).id = 'stale') && true" );
            // Selecting index 0, the copy, starts the page's requests, which the fetch wrapper
            // counts in window.pending.
            page.await( "(p => { p.selectedIndex = 0; p.dispatchEvent( new Event( 'change' ) ); })( " + select + " ) || true" );
            // Defaults is clicked only when the list is rebuilt and no fetch is pending, so its
            // request cannot overlap the loading of the selection.
            page.await( "!document.getElementById( 'stale' ) && window.pending === 0 && (document.getElementById( 'profile-defaults' ).click() || true)" );
            // Defaults removed the copy, so the original profile is selected again.
            assertEquals( "textandstyles", page.await( select + ".value === 'textandstyles' && " + select + ".value" ) );
        }
    }

    @Test
    public void profiles() throws Exception {
        String created = call( "profile.create", "{\"name\":\"Mine\",\"sourceProfileId\":\"paged\"}" );
        String id = created.substring( created.indexOf( "\"id\":\"" ) + 6 ).split( "\"" )[0];
        assertTrue( created.contains( "\"name\":\"Mine\"" ), created );
        // duplicateconfig copies the profile under the given name.
        String copy = call( "duplicateconfig", "{\"guid\":\"" + id + "\",\"configname\":\"Copy\"}" );
        assertTrue( copy.contains( "\"name\":\"Copy\"" ), copy );
        // The export is fetched as a file and sent back through the page's upload path.
        byte[] exported = download( "/comparison/exportconfig?configid=" + id );
        String imported = upload( "importconfig", "{\"attachments\":[{\"name\":\"Mine.xml\",\"lastModified\":0}]}", "Mine.xml", exported );
        assertTrue( imported.startsWith( "200" ), imported );
        String deleted = call( "deleteprofile", "{\"guid\":\"" + id + "\"}" );
        // deleteprofile with a guid answers with the remaining list, which must no longer contain
        // the id.
        assertTrue( deleted.startsWith( "200" ) && !deleted.contains( "\"id\":\"" + id + "\"" ), deleted );
    }

    /** Starts the server on the port and compares two PDFs through the server's persistence, behind the licence check. */
    public static class Launcher {

        /**
         * Runs in the server process. It writes its result only as the READY line, which start()
         * parses.
         */
        public static void main( String[] args ) throws Exception {
            // args[0] is the port chosen by start().
            PDFCServerTest.startServer( args[0] );
            try {
                // the OCR profile is hidden, to be restored
                ConfigurationManager.getInstance().getCurrent().put( ProfilePersistenceManagerImpl.COMPARE_PROFILES_BLACKLIST, "[\"ocr\"]" );
                UserManager users = UserManager.getInstance();
                UserAccount alice;
                // A privileged scope is needed to create the account and grant the permissions for
                // owning, publishing and the comparison GUI.
                try( UserAccountScope scope2 = UserAccountScope.createPrivileged() ) {
                    alice = users.createUserAccount( "alice" );
                    users.updateUserPermissions( alice.getID(), Set.of( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS, PDFCServerPlugin.PERMISSION_PUBLISH,
                                                                        PDFCWebGuiServerPlugin.PERMISSION_COMAPREGUI ), Set.of() );
                }
                PersistenceFactory factory = PluginManager.getSingleInstance( PersistenceFactory.class );
                // The persistence is created within the user's scope and session, so the
                // comparison is among that user's comparisons.
                try( UserAccountScope scope2 = UserAccountScope.create( alice.getID() ) ) {
                    ComparePersistence persistence = factory.createPersistence( GUID.generateNew(), new UserSession( alice.getID(), "s" ), "test" );
                    // The two documents differ only in the last word; the boolean after the stream
                    // marks the first or second side.
                    persistence.saveDocument( "old.pdf", 0, new ByteArrayInputStream( pdf( "The quick brown fox jumps" ) ), true, true );
                    persistence.saveDocument( "new.pdf", 0, new ByteArrayInputStream( pdf( "The quick brown fox leaps" ) ), false, true );
                    // the previews are rendered in the background; the comparison's start would stop them
                    for( int i = 0; i < 300 && !(persistence.hasPreviewImage( true ) && persistence.hasPreviewImage( false )); i++ ) {
                        // Waits up to 300 × 100 ms = 30 seconds for both previews.
                        Thread.sleep( 100 );
                    }
                    // The title "Contract" is what the tests look for in the page and in searches.
                    persistence.setMetaProperty( "title", "Contract" );
                    // Waits up to 60 seconds; a timeout throws and ends in exit 1.
                    persistence.comparePersistence( new BehindTheCheck() ).get( 60, TimeUnit.SECONDS );
                    // Printed only after the comparison has finished.
                    System.out.println( "READY " + persistence.getGUID() );
                }
            } catch( Throwable th ) {
                // Any failure exits with status 1, so start() sees the process gone and fails,
                // with this trace in OUT.
                th.printStackTrace();
                System.exit( 1 );
            }
        }
    }

    static byte[] pdf( String text ) throws IOException {
        try( PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream() ) {
            // new PDPage() has PDFBox's default letter size, 612 × 792 points; the preview-width
            // check relies on this.
            PDPage page = new PDPage();
            doc.addPage( page );
            try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                cs.beginText();
                cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 14 );
                // The text starts 72 points from the left and 700 points up from the bottom of the
                // page.
                cs.newLineAtOffset( 72, 700 );
                cs.showText( text );
                cs.endText();
            }
            doc.save( out );
            return out.toByteArray();
        }
    }

    /** A PDF of three pages, each with the text and the page number between the same header and a footer. */
    static byte[] pdfWithHeader( String text ) throws IOException {
        try( PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream() ) {
            for( int i = 1; i <= 3; i++ ) {
                PDPage page = new PDPage();
                doc.addPage( page );
                try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                    cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 10 );
                    // Header near the top at 760, body at 600, footer near the bottom at 30.
                    int[] y = { 760, 600, 30 };
                    // The header is the same on every page, the body differs by text and page
                    // number, and the footer by page number only.
                    String[] lines = { "ACME Corporation - Annual report", text + " " + i, "Page " + i };
                    for( int l = 0; l < 3; l++ ) {
                        cs.beginText();
                        cs.newLineAtOffset( 72, y[l] );
                        cs.showText( lines[l] );
                        cs.endText();
                    }
                }
            }
            doc.save( out );
            return out.toByteArray();
        }
    }
}
