package com.inet.pdfc.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.ComparatorFactory;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ComparePersistence.PREVIEW_SIZE;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.server.PDFCServerTest.Server;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The stored result of a comparison on the server: read back after a comparison begun behind the licence check, and
 * the licence message of a comparison that stops at the check.
 */
public class StoredResultTest {

    @Test
    public void storedResultReadsBackAfterRestart( @TempDir Path dir ) throws Exception {
        // compared by the server's own runner, from the statement after the licence check on
        String out = PDFCServerTest.finish( start( dir, "compare" ) );
        // the differences went to the observers as JSON, with the elements as bounds, type and label
        assertTrue( out.contains( "\"label\":\"leaps\"" ), out );
        assertTrue( out.contains( "RESULT 1 612" ), out );
        String guid = out.substring( out.indexOf( "STORED " ) + 7 ).split( "\\s" )[0];
        // a restarted server reads the stored result model from its storage and renders its pages
        Server server = start( dir, "load", guid );
        String path = "/api/comparison/" + guid + "/result";
        // the REST API gives its count of differences, its result and its report
        String count = PDFCServerTest.get( server, path + "/count", "alice" );
        assertTrue( count.startsWith( "200 " ) && count.contains( "<td>" + guid + "</td><td>1</td>" ), count );
        assertTrue( PDFCServerTest.get( server, path + "/pdf", "alice" ).startsWith( "200 %PDF-" ) );
        assertTrue( PDFCServerTest.get( server, path + "/report", "alice" ).startsWith( "200 %PDF-" ) );
        server.process().getOutputStream().close();
        out = PDFCServerTest.finish( server );
        assertTrue( out.contains( "RESULT 1 612" ) && out.contains( "PAGE image/png" ) && out.contains( "PREVIEW 153" ), out );
        // the highlight of a filter comes back with its color, alpha included
        assertTrue( out.contains( "HIGHLIGHT RECTANGLE 40000080" ), out );
    }

    @Test
    public void comparisonStoppedByTheLicenseCheckReportsItsMessage( @TempDir Path dir ) throws Exception {
        String out = PDFCServerTest.finish( start( dir, "license" ) );
        // the state and the error event of the comparison carry the licence message
        assertTrue( out.contains( "STATE ERROR No valid license. Activate a license with -activate <key> or request a trial license with -triallicense. [ERROR No valid license." ), out );
        // a comparison without its second document fails at the start: the waiting caller sees the error at once
        assertTrue( out.contains( "STATE ERROR File Not Found: The second document \"null\" of comparison " ), out );
        assertTrue( out.contains( "is missing. [ERROR File Not Found: The second document " ), out );
    }

    /** Starts the server as {@link PDFCServerTest#start(Path, String...)} does, with the scenario of {@link Launcher}. */
    static Server start( Path dir, String... scenario ) throws Exception {
        int port;
        try( ServerSocket socket = new ServerSocket( 0 ) ) {
            port = socket.getLocalPort();
        }
        Files.createDirectories( dir.resolve( "sysprefs/.systemPrefs" ) );
        List<String> cmd = new ArrayList<>( List.of( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-Djava.awt.headless=true",
                        "-Duser.home=" + dir.resolve( "home" ), "-Djava.util.prefs.userRoot=" + dir.resolve( "prefs" ),
                        "-Djava.util.prefs.systemRoot=" + dir.resolve( "sysprefs" ), "-Dpersistence.path=" + dir.resolve( "data" ), "-cp",
                        PDFCServerTest.classPath(), Launcher.class.getName(), String.valueOf( port ) ) );
        cmd.addAll( List.of( scenario ) );
        Process p = new ProcessBuilder( cmd ).directory( dir.toFile() ).redirectErrorStream( true ).start();
        StringBuffer out = new StringBuffer();
        Thread reader = new Thread( () -> {
            try {
                out.append( new String( p.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ) );
            } catch( IOException ex ) {
                out.append( ex );
            }
        } );
        reader.setDaemon( true );
        reader.start();
        return new Server( p, port, out );
    }

    /** Starts the server by {@link PDFCServerTest.Launcher} and runs a scenario of this test on it. */
    public static class Launcher {

        public static void main( String[] args ) throws Exception {
            PDFCServerTest.Launcher.main( new String[] { args[0] } );
            try {
                UserAccount alice = PDFCServerTest.Launcher.account( "alice", 0 );
                PersistenceFactory factory = PluginManager.getSingleInstance( PersistenceFactory.class );
                try( UserAccountScope scope = UserAccountScope.create( alice.getID() ) ) {
                    if( args[1].equals( "load" ) ) {
                        ComparePersistence persistence = factory.getPersistence( GUID.valueOf( args[2] ) );
                        System.out.println( "RESULT " + persistence.getResult().getDifferences( false ).size() + " " + persistence.getPageImage( 0, true, 1 ).getWidth() );
                        HighlightData.Highlight highlight = persistence.getResult().getHighlightData( "TEXTTRANSFORM" ).getPageHighlights( 0, true ).get( 0 );
                        System.out.println( "HIGHLIGHT " + highlight.getAppearance() + " " + Integer.toHexString( highlight.getColor().getRGB() ) );
                        // the page with its differences, as the web GUI's page images are served
                        System.out.println( "PAGE " + persistence.getPageGraphicsData( 0, true, 2.0 ).getMimeType() );
                        // the preview is rendered from the stored pages when asked for
                        InputStream preview;
                        for( int i = 0; (preview = persistence.getPreviewImage( true, PREVIEW_SIZE.S )) == null && i < 100; i++ ) {
                            Thread.sleep( 100 );
                        }
                        System.out.println( "PREVIEW " + ImageIO.read( preview ).getWidth() );
                        // the server answers until the test is done with it
                        System.in.readAllBytes();
                        return;
                    }
                    // the licence check stops the comparison; a missing document stops it before its start
                    for( boolean both : args[1].equals( "compare" ) ? new boolean[] { true } : new boolean[] { true, false } ) {
                        ComparePersistence persistence = factory.createPersistence( GUID.generateNew(), new UserSession( alice.getID(), "s" ), "test" );
                        if( args[1].equals( "compare" ) ) {
                            // the compare mode that begins after the licence check, for the server's own runner to find
                            ServerPluginManager.getInstance().register( ComparatorFactory.class, new BehindTheCheck.Mode() );
                            DefaultProfile profile = new DefaultProfile();
                            profile.putValue( PDFCProperty.CONTINUOUS_COMPARE, BehindTheCheck.Mode.NAME );
                            persistence.setProfile( profile );
                        }
                        persistence.saveDocument( "old.pdf", 0, new ByteArrayInputStream( pdf( "The quick brown fox jumps" ) ), true, false );
                        if( both ) {
                            persistence.saveDocument( "new.pdf", 0, new ByteArrayInputStream( pdf( "The quick brown fox leaps" ) ), false, false );
                        }
                        List<String> events = new ArrayList<>();
                        persistence.addObserver( new PersistenceObserver() {
                            @Override
                            public boolean isValid() {
                                return true;
                            }

                            @Override
                            public <T> void changed( EventType<T> type, T data, boolean isRuntimeEvent ) {
                                // as the web GUI and the RPC clients get them
                                if( type == EventType.ERROR ) {
                                    events.add( "ERROR " + ((ErrorData)data).getError().getMessage() );
                                } else if( type == EventType.PARTIAL_DIFFS ) {
                                    events.add( new Json().toJson( data ) );
                                }
                            }
                        } );
                        try {
                            persistence.comparePersistence( CompareRunnerFactory.createRunner() ).get( 60, TimeUnit.SECONDS );
                            System.out.println( "STORED " + persistence.getGUID() + " " + events );
                            System.out.println( "RESULT " + persistence.getResult().getDifferences( false ).size() + " " + persistence.getPageImage( 0, true, 1 ).getWidth() );
                        } catch( ExecutionException ex ) {
                            System.out.println( "STATE " + persistence.getCompareState().getState() + " " + persistence.getCompareState().getError().getMessage() + " " + events );
                        }
                    }
                }
            } catch( Throwable th ) {
                th.printStackTrace();
                System.exit( 1 );
            } finally {
                System.exit( 0 );
            }
        }
    }

    static byte[] pdf( String text ) throws IOException {
        try( PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream() ) {
            PDPage page = new PDPage();
            doc.addPage( page );
            try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                cs.beginText();
                cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 14 );
                cs.newLineAtOffset( 72, 700 );
                cs.showText( text );
                // a word that the text transform filter decomposes, and highlights in its color
                cs.newLineAtOffset( 0, -100 );
                cs.showText( "caf\u00e9" );
                cs.endText();
            }
            doc.save( out );
            return out.toByteArray();
        }
    }
}
