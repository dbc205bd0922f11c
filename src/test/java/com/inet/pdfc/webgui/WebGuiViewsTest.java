/*
 * Checks the web GUI's views and downloads of stored comparisons against a separate server JVM.
 * The nested Launcher runs inside that JVM, where it creates a user and three comparisons. It
 * prints their GUIDs as MANY, INVISIBLE and READY lines. start() reads the output up to READY,
 * keeps the GUIDs in static fields, and shares the port and main GUID with WebGuiTest's helpers.
 * Each test then opens a comparison page in a browser or downloads a URL, and checks the result.
 */
package com.inet.pdfc.webgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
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
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.ComparatorFactory;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The views of a stored comparison in the web GUI (page images, differences, text selection) and its downloads (difference
 * PDF, report), with the page and the server helpers of {@link WebGuiTest} on a server of its own.
 */
public class WebGuiViewsTest {

    @TempDir
    static Path dir;

    static Process server;

    static String many;

    static String invisible;

    @BeforeAll
    static void start() throws Exception {
        try( ServerSocket socket = new ServerSocket( 0 ) ) {
            // Binding port 0 lets the OS pick a free port; the socket is closed so the server
            // process can bind that port itself.
            WebGuiTest.port = socket.getLocalPort();
        }
        WebGuiTest.dir = dir;
        Files.createDirectories( dir.resolve( "sysprefs/.systemPrefs" ) );
        // The child JVM uses the same Java installation and runs headless, with its home,
        // preferences and persistence all kept under the temp directory, so runs don't share
        // state. Standard error is merged into standard output, so one reader sees both, including
        // a failing launcher's stack trace.
        server = new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-Djava.awt.headless=true",
                        "-Duser.home=" + dir.resolve( "home" ), "-Djava.util.prefs.userRoot=" + dir.resolve( "prefs" ),
                        "-Djava.util.prefs.systemRoot=" + dir.resolve( "sysprefs" ), "-Dpersistence.path=" + dir.resolve( "data" ), "-cp",
                        PDFCServerTest.classPath(), Launcher.class.getName(), String.valueOf( WebGuiTest.port ) ).directory( dir.toFile() )
                        .redirectErrorStream( true ).start();
        StringBuilder out = new StringBuilder();
        BufferedReader lines = new BufferedReader( new InputStreamReader( server.getInputStream(), StandardCharsets.UTF_8 ) );
        // The loop checks for "READY " before each read, so it stops right after the READY line,
        // which the launcher prints last. It also stops if the stream ends, such as when the
        // launcher exits after an error, and the assertion below then fails and shows the
        // collected output.
        for( String line; !out.toString().contains( "READY " ) && (line = lines.readLine()) != null; ) {
            out.append( line ).append( '\n' );
        }
        assertTrue( out.toString().contains( "READY " ), out.toString() );
        // Adding 6 skips "READY "; because reading stopped after that line, only the GUID and a
        // newline follow, and trim removes the newline.
        WebGuiTest.guid = out.substring( out.indexOf( "READY " ) + 6 ).trim();
        // MANY and INVISIBLE were printed before READY, so they are already in the output; the
        // text after each marker is cut at the first whitespace.
        many = out.substring( out.indexOf( "MANY " ) + 5 ).split( "\\s" )[0];
        invisible = out.substring( out.indexOf( "INVISIBLE " ) + 10 ).split( "\\s" )[0];
        // Reads the server's output for as long as the server lives, so the process never blocks
        // on a full pipe; the lines are collected in WebGuiTest.OUT.
        Thread drain = new Thread( () -> {
            try {
                for( String line; (line = lines.readLine()) != null; ) {
                    WebGuiTest.OUT.append( line ).append( '\n' );
                }
            } catch( IOException ex ) {
                // the server ended
            }
        } );
        // As a daemon, the reader thread cannot keep the test JVM alive once the server has been
        // stopped.
        drain.setDaemon( true );
        drain.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // Waiting for the process to end before returning lets it release the temp directory
        // before JUnit deletes it.
        server.destroy();
        server.waitFor( 30, TimeUnit.SECONDS );
    }

    @Test
    public void pageImage() throws Exception {
        String src;
        try( WebGuiTest.Browser page = new WebGuiTest.Browser( "/comparison/" + WebGuiTest.guid ) ) {
            src = page.await( "document.querySelector( '#pages-first img' ).src" );
        }
        assertTrue( src.contains( "/comparison/pageimage?" ), src );
        // The src is an absolute URL; cutting it at "/comparison/" gives the path that the
        // download helper expects.
        BufferedImage image = ImageIO.read( new ByteArrayInputStream( WebGuiTest.download( src.substring( src.indexOf( "/comparison/" ) ) ) ) );
        // the letter-sized page of 612 x 792 points, rendered at twice its size
        assertEquals( "1224 x 1584", image.getWidth() + " x " + image.getHeight() );
    }

    @Test
    public void differencesAndTextSelection() throws Exception {
        try( WebGuiTest.Browser page = new WebGuiTest.Browser( "/comparison/" + WebGuiTest.guid ) ) {
            // the differences of the comparison: "jumps" was replaced by "leaps"
            String diffs = page.await( "document.getElementById( 'diffs' ).textContent" );
            assertTrue( diffs.contains( "jumps" ) || diffs.contains( "leaps" ), diffs );
            // a click on the page selects its text
            page.await( "document.querySelector( '#pages-second img' ).click() || true" );
            assertTrue( page.await( "document.getElementById( 'text' ).textContent" ).contains( "leaps" ) );
        }
    }

    @Test
    public void lazyDifferences() throws Exception {
        try( WebGuiTest.Browser page = new WebGuiTest.Browser( "/comparison/" + many ) ) {
            // the DevTools report the page's large websocket messages too
            page.devtools.setMaxTextMessageBufferSize( 64 << 20 );
            // the first 500 of the 780 differences, then the rest on request
            assertEquals( "500", page.await( "!document.getElementById( 'more' ).hidden && document.querySelectorAll( '#diffs > li' ).length" ) );
            page.await( "document.getElementById( 'more' ).click() || true" );
            assertEquals( "780", page.await( "document.getElementById( 'more' ).hidden && document.querySelectorAll( '#diffs > li' ).length" ) );
        }
    }

    @Test
    public void invisibleElementsOverThePage() throws Exception {
        try( WebGuiTest.Browser page = new WebGuiTest.Browser( "/comparison/" + invisible ) ) {
            String check = "[ ...document.querySelectorAll( '#visibility label' ) ].find( l => l.textContent.includes( 'Invisible elements' ) ).querySelector( 'input' )";
            String shown = "document.querySelectorAll( '#pages-second .highlight' ).length";
            // Prefixing '' turns the count into a string, so a count of 0 yields the truthy "0"
            // rather than a falsy 0; the guard before it requires the page image to be loaded and
            // the checkbox unchecked.
            assertEquals( "0", page.await( "document.querySelector( '#pages-second img' ) && !" + check + ".checked && '' + " + shown ) );
            // switched on and saved: the outlines of the text beyond the page edge and of the text outside its clip
            page.await( "(" + check + ".click() || true) && (document.getElementById( 'visibility-save' ).click() || true)" );
            // The expression is false until exactly two highlights exist, and '2' after that.
            assertEquals( "2", page.await( shown + " === 2 && '2'" ) );
            // switched off again: none
            page.await( "(" + check + ".click() || true) && (document.getElementById( 'visibility-save' ).click() || true)" );
            assertEquals( "0", page.await( shown + " === 0 && '0'" ) );
        }
    }

    @Test
    public void exportAndReport() throws Exception {
        String export, report;
        try( WebGuiTest.Browser page = new WebGuiTest.Browser( "/comparison/" + WebGuiTest.guid ) ) {
            // The guard waits until the export link carries the comparison's guid before its href
            // is taken.
            export = page.await( "document.getElementById( 'export' ).href.includes( 'guid' ) && document.getElementById( 'export' ).href" );
            report = page.await( "document.getElementById( 'report' ).href" );
        }
        try( PDDocument pdf = Loader.loadPDF( WebGuiTest.download( export.substring( export.indexOf( "/comparison/" ) ) ) ) ) {
            // both pages on one A4 sheet, the paper size of the link (793 x 1122 pixels at 96 DPI)
            assertEquals( 1, pdf.getNumberOfPages() );
            // 793 pixels at 96 DPI is 793 × 72 / 96 = 594.75 points, which the int cast truncates
            // to 594; likewise 1122 × 0.75 = 841.5 gives 841.
            assertEquals( 594, (int)pdf.getPage( 0 ).getMediaBox().getWidth() );
            assertEquals( 841, (int)pdf.getPage( 0 ).getMediaBox().getHeight() );
        }
        try( PDDocument pdf = Loader.loadPDF( WebGuiTest.download( report.substring( report.indexOf( "/comparison/" ) ) ) ) ) {
            // The report is only checked to load as a PDF with at least one page.
            assertTrue( pdf.getNumberOfPages() >= 1 );
        }
    }

    @Test
    public void reportPreviewIsThePngAlone() throws Exception {
        byte[] png = WebGuiTest.download( "/comparison/report?guid=" + WebGuiTest.guid + "&preview=true" );
        // A PNG ends with the IEND chunk's 4-byte type and then its 4-byte CRC, so the type sits
        // at bytes length-8 to length-4.
        assertTrue( ImageIO.read( new ByteArrayInputStream( png ) ) != null );
        // the response ends with the image's last chunk: no report after it
        assertEquals( "IEND", new String( png, png.length - 8, 4, StandardCharsets.ISO_8859_1 ) );
    }

    /** Starts the server as {@link WebGuiTest.Launcher} does; its comparison reports the comparing as the comparator does. */
    public static class Launcher {

        /**
         * args[0] is the port chosen by start(). READY must be the last line printed, because
         * start() stops reading when it sees it.
         */
        public static void main( String[] args ) throws Exception {
            PDFCServerTest.startServer( args[0] );
            try {
                UserManager users = UserManager.getInstance();
                UserAccount alice;
                // Creating the account and setting its permissions runs in a privileged scope; the
                // comparisons below are created in the user's own scope.
                try( UserAccountScope scope2 = UserAccountScope.createPrivileged() ) {
                    alice = users.createUserAccount( "alice" );
                    users.updateUserPermissions( alice.getID(), Set.of( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS, PDFCServerPlugin.PERMISSION_PUBLISH,
                                                                        PDFCWebGuiServerPlugin.PERMISSION_COMAPREGUI ), Set.of() );
                }
                PersistenceFactory factory = PluginManager.getSingleInstance( PersistenceFactory.class );
                try( UserAccountScope scope2 = UserAccountScope.create( alice.getID() ) ) {
                    ComparePersistence persistence = factory.createPersistence( GUID.generateNew(), new UserSession( alice.getID(), "s" ), "test" );
                    persistence.saveDocument( "old.pdf", 0, new ByteArrayInputStream( WebGuiTest.pdf( "The quick brown fox jumps" ) ), true, true );
                    persistence.saveDocument( "new.pdf", 0, new ByteArrayInputStream( WebGuiTest.pdf( "The quick brown fox leaps" ) ), false, true );
                    // Waits up to 300 × 100 ms = 30 s for the preview images of both documents
                    // before comparing.
                    for( int i = 0; i < 300 && !(persistence.hasPreviewImage( true ) && persistence.hasPreviewImage( false )); i++ ) {
                        Thread.sleep( 100 );
                    }
                    // The comparison's future is awaited for up to 60 s, so the GUID printed as
                    // READY belongs to a finished comparison.
                    persistence.comparePersistence( new BehindTheCheck() ).get( 60, TimeUnit.SECONDS );
                    // 780 rows, each followed by an added line: more differences (within the user's limit of 1000) than the page gets at once
                    ComparePersistence many = factory.createPersistence( GUID.generateNew(), new UserSession( alice.getID(), "s" ), "test" );
                    // Both documents have the same 780 rows (30 pages × 26), and the second has an
                    // "added" line after each one, giving 780 differences.
                    many.saveDocument( "a.pdf", 0, new ByteArrayInputStream( lines( null ) ), true, true );
                    many.saveDocument( "b.pdf", 0, new ByteArrayInputStream( lines( "added" ) ), false, true );
                    many.comparePersistence( new BehindTheCheck() ).get( 120, TimeUnit.SECONDS );
                    System.out.println( "MANY " + many.getGUID() );
                    // the filter of invisible elements, run by the server's own runner in the mode that begins behind the check
                    ServerPluginManager.getInstance().register( ComparatorFactory.class, new BehindTheCheck.Mode() );
                    DefaultProfile profile = new DefaultProfile();
                    profile.putValue( PDFCProperty.CONTINUOUS_COMPARE, BehindTheCheck.Mode.NAME );
                    profile.putValue( PDFCProperty.FILTERS, "INVISIBLEELEMENTS" );
                    ComparePersistence invisible = factory.createPersistence( GUID.generateNew(), new UserSession( alice.getID(), "s" ), "test" );
                    invisible.setProfile( profile );
                    // The first document holds only the text that is also visible in the second,
                    // so the second's two hidden texts are what the filter handles.
                    invisible.saveDocument( "a.pdf", 0, new ByteArrayInputStream( WebGuiTest.pdf( "Visible text" ) ), true, false );
                    invisible.saveDocument( "b.pdf", 0, new ByteArrayInputStream( invisibleTexts() ), false, false );
                    invisible.comparePersistence( CompareRunnerFactory.createRunner() ).get( 60, TimeUnit.SECONDS );
                    System.out.println( "INVISIBLE " + invisible.getGUID() );
                    System.out.println( "READY " + persistence.getGUID() );
                }
            } catch( Throwable th ) {
                // A nonzero exit ends the output before READY, so start() fails with this stack
                // trace in its message.
                th.printStackTrace();
                System.exit( 1 );
            }
        }
    }

    /** A PDF with a visible text, a text beyond the right page edge and a text outside its clip. */
    static byte[] invisibleTexts() throws IOException {
        try( PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream() ) {
            PDPage page = new PDPage();
            doc.addPage( page );
            try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 14 );
                cs.beginText();
                // The first line starts at (72, 700) on a letter page 612 points wide.
                cs.newLineAtOffset( 72, 700 );
                cs.showText( "Visible text" );
                // The offset is relative to the start of the previous line, so this text starts at
                // (622, 500), past the right edge at 612.
                cs.newLineAtOffset( 550, -200 );
                cs.showText( "Beyond the page edge" );
                cs.endText();
                // The clip covers x 72–172 and y 300–320, and it applies to everything painted
                // after it.
                cs.addRect( 72, 300, 100, 20 );
                cs.clip();
                cs.beginText();
                // At y 250 this line lies below the clip, so none of it is painted.
                cs.newLineAtOffset( 72, 250 );
                cs.showText( "Outside its clip" );
                cs.endText();
            }
            doc.save( out );
            return out.toByteArray();
        }
    }

    /** A PDF of 30 pages with 26 numbered rows each, each row followed by a line with the word if given. */
    static byte[] lines( String word ) throws IOException {
        try( PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream() ) {
            // Each page gets its own content stream; the row numbers continue across pages.
            for( int p = 0; p < 30; p++ ) {
                PDPage page = new PDPage();
                doc.addPage( page );
                try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                    cs.beginText();
                    cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 10 );
                    // The leading sets how far each newLine moves down. With the word given, a
                    // page has 52 lines, so the last baseline is at 750 − 51 × 14 = 36, still on
                    // the page.
                    cs.setLeading( 14 );
                    cs.newLineAtOffset( 72, 750 );
                    for( int i = 0; i < 26; i++ ) {
                        // p × 26 + i numbers the rows 0 to 779 with no repeats, so no two rows in
                        // a document have the same text.
                        cs.showText( "Row " + (p * 26 + i) );
                        cs.newLine();
                        if( word != null ) {
                            cs.showText( word );
                            cs.newLine();
                        }
                    }
                    cs.endText();
                }
            }
            doc.save( out );
            return out.toByteArray();
        }
    }

}
