package com.inet.pdfc.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.reflect.ReflectionFactory;
import com.sun.net.httpserver.HttpServer;

import com.inet.pdfc.server.PDFCServerTest;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.mdns.AbstractMulticastDNS;
import com.inet.mdns.Message;
import com.inet.mdns.ServiceListener;
import com.inet.mdns.record.Record;
import com.inet.pdfc.PDFCServer;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.message.PageData;
import com.inet.pdfc.junit.PdfcAssert;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.remote.client.PdfcServerInfo;
import com.inet.pdfc.remote.client.RPCClient;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.websocket.results.ChunkWebsocketObserver;
import com.inet.pdfc.rpc.websocket.results.DiffCountPresenter;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The websocket RPC service on a server started as {@code java com.inet.pdfc.PDFCServer} in its own process, with its
 * own folders and the port of the web server set in its configuration; its clients RPCClient and PdfcAssert.
 */
@SuppressWarnings( "unchecked" )
public class RpcTest {

    @TempDir
    static Path dir;

    static Process server;

    static int port;

    static final StringBuffer OUT = new StringBuffer();

    static File same, other;

    @BeforeAll
    static void start() throws Exception {
        try( ServerSocket socket = new ServerSocket( 0 ) ) {
            port = socket.getLocalPort();
        }
        same = pdf( dir.resolve( "a.pdf" ), "The quick brown fox" );
        other = pdf( dir.resolve( "b.pdf" ), "The slow brown dog" );
        Files.createDirectories( dir.resolve( "sysprefs/.systemPrefs" ) );
        List<String> cmd = List.of( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-Djava.awt.headless=true",
                        "-Duser.home=" + dir.resolve( "home" ), "-Djava.util.prefs.userRoot=" + dir.resolve( "prefs" ),
                        "-Djava.util.prefs.systemRoot=" + dir.resolve( "sysprefs" ), "-Dpersistence.path=" + dir.resolve( "data" ), "-cp",
                        System.getProperty( "java.class.path" ), Launcher.class.getName(), String.valueOf( port ), same.toString(), other.toString() );
        server = new ProcessBuilder( cmd ).directory( dir.toFile() ).redirectErrorStream( true ).start();
        Thread reader = new Thread( () -> {
            try( BufferedReader in = new BufferedReader( new InputStreamReader( server.getInputStream(), StandardCharsets.UTF_8 ) ) ) {
                for( String line; (line = in.readLine()) != null; ) {
                    OUT.append( line ).append( '\n' );
                }
            } catch( IOException ex ) {
                OUT.append( ex );
            }
        } );
        reader.setDaemon( true );
        reader.start();
        await( "READY" );
        PdfcAssert.setServicePath( "localhost:" + port + "/websocket" );
        PdfcAssert.setCredentials( "alice", null );
    }

    @AfterAll
    static void stop() throws Exception {
        server.destroy();
        server.waitFor( 30, TimeUnit.SECONDS );
    }

    /** Waits until the server printed the text. */
    static void await( String text ) throws InterruptedException {
        for( int i = 0; i < 1200 && OUT.indexOf( text ) < 0 && server.isAlive(); i++ ) {
            Thread.sleep( 100 );
        }
        assertTrue( OUT.indexOf( text ) >= 0, OUT.toString() );
    }

    /** The server answers the next connection with the results of the comparison of a.pdf with the named file. */
    static void feed( String how, String with ) throws Exception {
        OutputStream in = server.getOutputStream();
        in.write( (how + ' ' + with + '\n').getBytes( StandardCharsets.UTF_8 ) );
        in.flush();
        await( "MODE " + how + ' ' + with );
    }

    static RPCClient client() {
        RPCClient client = new RPCClient();
        PdfcServerInfo info = new PdfcServerInfo();
        info.setServicePath( "http://localhost:" + port + "/websocket" );
        info.setCredentials( "alice", "" );
        client.setServerInfo( info );
        client.setExpected( same );
        client.setActual( other );
        return client;
    }

    @Test
    public void rpcClientRunsAComparisonAndGetsItsResultChunks() throws Exception {
        // the comparison started over the websocket ends with the licence message
        try( RPCClient client = client() ) {
            client.setConfigName( "Continuous" );
            assertEquals( -1, client.runComparison() );
            assertNotNull( client.getError(), OUT.toString() );
            assertTrue( client.getError().getMessage().contains( "license" ), client.getError().toString() );
        }
        // a client with a data listener gets the licence message as an error chunk
        List<Chunk> received = new ArrayList<>();
        try( RPCClient client = client() ) {
            client.setDataListener( received::add );
            assertEquals( -1, client.runComparison() );
            ErrorData error = (ErrorData)received.stream().filter( ErrorData.class::isInstance ).findFirst()
                            .orElseThrow( () -> new AssertionError( received + " " + client.getError() ) );
            assertTrue( error.getError().getMessage().contains( "license" ), error.getError().getMessage() );
        }
        // an unknown profile is refused with the names of the profiles there are
        try( RPCClient client = client() ) {
            client.setConfigName( "nothing" );
            client.runComparison();
            String message = client.getError().getMessage();
            assertTrue( message.contains( "'nothing' does not exist" ) && message.contains( "'Continuous'" ), message );
        }
        // the chunks of a comparison, sent as the plug-in sends them after the check
        feed( "chunks", "b.pdf" );
        List<Chunk> chunks = new ArrayList<>();
        try( RPCClient client = client() ) {
            client.setDataListener( chunks::add );
            int count = client.runComparison();
            assertTrue( count > 0, OUT.toString() );
            PartialDiffs diffs = (PartialDiffs)chunks.stream().filter( PartialDiffs.class::isInstance ).findFirst().orElseThrow();
            assertEquals( count, diffs.getList().stream().mapToInt( DiffGroup::getDifferencesCount ).sum(), chunks.toString() );
            assertTrue( chunks.stream().anyMatch( PageData.class::isInstance ) && chunks.stream().anyMatch( InfoData.class::isInstance ), chunks.toString() );
        }
        // a run that the server ends as cancelled ends without a result and without an error
        feed( "cancel", "b.pdf" );
        try( RPCClient client = client() ) {
            assertEquals( -1, client.runComparison() );
            assertEquals( null, client.getError() );
        }
    }

    @Test
    public void rpcClientLogsInWithLongCredentials() throws Exception {
        // user and password longer than a line of MIME Base64: the login is one header line, the comparison runs
        try( RPCClient client = client() ) {
            client.getServerInfo().setCredentials( "alice", "a password of more than fifty-seven bytes, as many have" );
            assertEquals( -1, client.runComparison() );
            assertTrue( client.getError().getMessage().contains( "license" ), client.getError().toString() );
        }
    }

    @Test
    public void rpcClientEndsWithTheErrorWhenAFileCannotBeSent() throws Exception {
        // the file is gone when it is sent: the run ends with the read error and does not wait for the server
        File gone = pdf( dir.resolve( "gone.pdf" ), "The quick brown fox" );
        try( RPCClient client = client() ) {
            client.setExpected( gone );
            Files.delete( gone.toPath() );
            assertEquals( -1, assertTimeoutPreemptively( Duration.ofSeconds( 60 ), client::runComparison ) );
            assertTrue( client.getError() instanceof IOException, String.valueOf( client.getError() ) );
        }
    }

    @Test
    public void rpcClientConnectsAgainAfterAFailedConnection() throws Exception {
        // a web server without the websocket service: the login passes, the websocket connection fails; a second run
        // tries to connect again
        HttpServer web = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        web.createContext( "/", exchange -> {
            exchange.sendResponseHeaders( 200, -1 );
            exchange.close();
        } );
        web.start();
        try( RPCClient client = client() ) {
            client.getServerInfo().setServicePath( "http://localhost:" + web.getAddress().getPort() + "/websocket" );
            assertThrows( IOException.class, client::runComparison );
            assertThrows( IOException.class, client::runComparison );
        } finally {
            web.stop( 0 );
        }
    }

    @Test
    public void pdfcAssertPassesEqualFilesAndNamesTheDifferences() throws Exception {
        // the licence message of the server fails the assertion
        AssertionError error = assertThrows( AssertionError.class, () -> PdfcAssert.assertPdfEquals( same, same ) );
        assertTrue( String.valueOf( error.getCause() ).contains( "license" ), error.toString() );
        // behind the check: the count the plug-in sends for the comparison
        feed( "count", "a.pdf" );
        PdfcAssert.assertPdfEquals( same, same );
        feed( "count", "b.pdf" );
        error = assertThrows( AssertionError.class, () -> PdfcAssert.assertPdfEquals( "report", same, other ) );
        assertTrue( error.getMessage().startsWith( "report" ) && error.getMessage().contains( "but was:<" ), error.getMessage() );
        feed( "count", "b.pdf" );
        PdfcAssert.assertPdfNotEquals( same, other );
    }

    @Test
    public void serviceDiscoveryFindsTheAnnouncedServer() throws Exception {
        // multicast DNS leaves the loopback interface out, and every packet here stays on it: the two ends are made
        // without their network interfaces and the answer goes to the asking end over the loopback
        DatagramChannel channel = DatagramChannel.open().bind( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ) );
        try( AbstractMulticastDNS announcer = offline( null ); AbstractMulticastDNS asker = offline( channel ) ) {
            String location = "http://localhost:" + port + "/websocket";
            announcer.publishService( "_pdfcrpc._tcp", "pdfc._pdfcrpc._tcp", port, location );
            Map<String, String> found = new ConcurrentHashMap<>();
            asker.queryService( "_pdfcrpc._tcp", new ServiceListener() {
                @Override
                public void onServiceReceived( String name, String hostname, int port ) {
                }

                @Override
                public void onTextReceived( String name, String text ) {
                    found.put( name, text );
                }
            } );
            // the answer of the announcer's listening thread: the records it published for the type asked for
            Message answer = new Message();
            answer.setFlags( Message.FLAGS_AUTHORATIVE | Message.FLAGS_RESPONSE );
            answer.addAnswers( new ArrayList<>( ((Map<String, List<Record>>)field( "localServiceMap" ).get( announcer )).get( "_pdfcrpc._tcp" ) ) );
            try( DatagramChannel sender = DatagramChannel.open() ) {
                sender.send( ByteBuffer.wrap( answer.toByteArray() ), channel.getLocalAddress() );
            }
            for( int i = 0; i < 100 && found.isEmpty(); i++ ) {
                Thread.sleep( 50 );
            }
            assertEquals( Map.of( "pdfc._pdfcrpc._tcp.local.", location ), found );
            // a service path that names the host only goes to the location found there, where the server answers
            Field locations = PdfcServerInfo.class.getDeclaredField( "allServiceLocations" );
            locations.setAccessible( true );
            locations.set( null, found );
            RPCClient client = client();
            client.getServerInfo().setServicePath( "localhost" );
            assertEquals( location, client.getServerInfo().getServicePath() );
            assertEquals( -1, client.runComparison() );
            assertTrue( client.getError().getMessage().contains( "license" ), client.getError().toString() );
            client.close();
        }
    }

    /** Multicast DNS without its network interfaces: it listens at the channel only, and sends nothing. */
    static AbstractMulticastDNS offline( DatagramChannel channel ) throws Exception {
        Class<?> type = Offline.class;
        AbstractMulticastDNS dns = (AbstractMulticastDNS)ReflectionFactory.getReflectionFactory()
                        .newConstructorForSerialization( type, Object.class.getDeclaredConstructor() ).newInstance();
        field( "channels" ).set( dns, new ArrayList<>() );
        field( "localServiceMap" ).set( dns, new ConcurrentHashMap<>() );
        field( "serviceListenerMap" ).set( dns, new HashMap<>() );
        field( "pointerMap" ).set( dns, new HashMap<>() );
        field( "hostName" ).set( dns, "localhost" );
        Selector selector = Selector.open();
        field( "selector" ).set( dns, selector );
        if( channel != null ) {
            channel.configureBlocking( false );
            channel.register( selector, SelectionKey.OP_READ );
            Method run = AbstractMulticastDNS.class.getDeclaredMethod( "runListening" );
            run.setAccessible( true );
            Thread thread = new Thread( () -> {
                try {
                    run.invoke( dns );
                } catch( ReflectiveOperationException ex ) {
                    ex.printStackTrace();
                }
            } );
            thread.setDaemon( true );
            thread.start();
        }
        return dns;
    }

    static Field field( String name ) throws NoSuchFieldException {
        Field field = AbstractMulticastDNS.class.getDeclaredField( name );
        field.setAccessible( true );
        return field;
    }

    /** Multicast DNS made by {@link #offline(DatagramChannel)}. */
    static class Offline extends AbstractMulticastDNS {

        Offline() throws IOException {
        }

        @Override
        protected void logError( Throwable ex ) {
            ex.printStackTrace();
        }
    }

    static File pdf( Path file, String text ) throws IOException {
        try( PDDocument doc = new PDDocument() ) {
            PDPage page = new PDPage();
            doc.addPage( page );
            try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                cs.beginText();
                cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 14 );
                cs.newLineAtOffset( 72, 700 );
                cs.showText( text );
                cs.endText();
            }
            doc.save( file.toFile() );
        }
        return file.toFile();
    }

    /**
     * Starts the server on the port, with the account "alice" that may compare. A line "count NAME", "chunks NAME" or "cancel NAME"
     * on the input makes the server answer the next websocket connection with the result of the comparison of the
     * first file with the named one, made behind the licence check and sent by the result code of the plug-in ("cancel":
     * the answer to a cancelled comparison).
     */
    public static class Launcher {

        static volatile String mode;

        public static void main( String[] args ) throws Exception {
            PDFCServerTest.startServer( args[0] );
            UserManager users = UserManager.getInstance();
            try( UserAccountScope scope2 = UserAccountScope.createPrivileged() ) {
                UserAccount alice = users.createUserAccount( "alice" );
                users.updateUserPermissions( alice.getID(), Set.of( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ), Set.of() );
            }
            WebSocketEventHandler.getInstance().addConnectionListener( new WebSocketConnectionListener() {
                @Override
                public void connectionOpened( String id ) {
                    String what = mode;
                    mode = null;
                    if( what != null ) {
                        try {
                            send( WebSocketEventHandler.getInstance().getConnection( id ), what, new File( args[1] ),
                                  new File( new File( args[1] ).getParentFile(), what.split( " " )[1] ) );
                        } catch( Exception ex ) {
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void connectionClosed( String id ) {
                }
            } );
            System.out.println( "READY" );
            BufferedReader in = new BufferedReader( new InputStreamReader( System.in, StandardCharsets.UTF_8 ) );
            for( String line; (line = in.readLine()) != null; ) {
                mode = line;
                System.out.println( "MODE " + line );
            }
            System.exit( 0 );
        }

        /** Sends the result as ComparisonSession does when its comparison is done. */
        static void send( WebsocketConnection connection, String what, File a, File b ) throws Exception {
            List<Chunk> chunks = new ArrayList<>();
            ResultModel model = compare( a, b, chunks );
            if( what.startsWith( "cancel" ) ) {
                connection.sendEvent( EventCommand.CANCEL.name(), null );
                return;
            }
            if( what.startsWith( "count" ) ) {
                DiffCountPresenter presenter = new DiffCountPresenter( connection );
                presenter.setModel( model );
                presenter.onComparisonDone();
            } else {
                ComparePersistence persistence = (ComparePersistence)Proxy.newProxyInstance( Launcher.class.getClassLoader(),
                                new Class[] { ComparePersistence.class }, ( proxy, method, params ) -> method.getName().equals( "getResult" ) ? model : null );
                ChunkWebsocketObserver observer = new ChunkWebsocketObserver( connection, persistence );
                for( Chunk chunk : chunks ) {
                    observer.sendChunk( chunk );
                }
            }
            connection.sendEvent( EventCommand.QUIT.name(), connection.getSession().getId() );
        }

        /** Compares two PDFs behind the licence check: the parser reads them, the comparison engine sends its groups to the model. */
        static ResultModel compare( File a, File b, List<Chunk> chunks ) throws Exception {
            IProfile profile = new DefaultProfile();
            ResultModel model = new ResultModel();
            ResultModelUpdater updater = new ResultModelUpdater( model );
            PdfSource s1 = new FilePdfSource( a ), s2 = new FilePdfSource( b );
            chunks.add( new ProgressState( State.START, 0f ) );
            chunks.add( new InfoData( s1, s2, profile ) );
            List<List<DrawableElement>> elements = new ArrayList<>();
            for( PdfSource source : new PdfSource[] { s1, s2 } ) {
                List<DrawableElement> list = new ArrayList<>();
                try( Document doc = DocumentReader.getInstance().readDocumentReduced( source, (DocumentFactory.FEATURE[])null ) ) {
                    for( int i = 0; i < doc.getEstimatedPageNum(); i++ ) {
                        Page page = doc.getPage( i );
                        chunks.add( new PageDataImpl( page.getPageIndex(), source == s1, page.getWidth(), page.getHeight() ) );
                        list.addAll( page.getElementList().getList() );
                    }
                }
                elements.add( list );
            }
            List<CompareDiffGroup> groups = AbstractComparator.simpleDiff( elements.get( 0 ), elements.get( 1 ), profile, true );
            // the groups go out with the minified elements that the client reads
            groups.forEach( CompareDiffGroup::minifyDiffs );
            chunks.add( new PartialDiffs( groups, true ) );
            chunks.add( new ProgressState( State.FINISHED ) );
            for( Chunk chunk : chunks ) {
                updater.addData( chunk );
            }
            return model;
        }
    }
}
