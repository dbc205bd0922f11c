package com.inet.pdfc.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.pdfc.server.PDFCServerTest;
import com.inet.pdfc.server.BehindTheCheck;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.taskplanner.job.ComparisonJob2;
import com.inet.pdfc.taskplanner.result.ComparePrintResult;
import com.inet.pdfc.taskplanner.result.DifferencesTextResult;
import com.inet.pdfc.taskplanner.result.ExportResultContainer;
import com.inet.pdfc.taskplanner.result.GuidResult;
import com.inet.pdfc.taskplanner.result.PdfExportResult;
import com.inet.pdfc.taskplanner.result.PngExportResult;
import com.inet.pdfc.taskplanner.result.ReportExportResult;
import com.inet.pdfc.taskplanner.resultaction.GuidResultAction;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.TextResult;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The results of the single comparison job by export format, built as the job builds them after its comparison, on a
 * comparison stored on the server that began behind the license check.
 */
public class TaskPlannerResultsTest {

    @TempDir
    static Path dir;

    /** What the server printed while it built the results. */
    static String out;

    @BeforeAll
    static void buildResultsOnServer() throws Exception {
        int port;
        try( ServerSocket socket = new ServerSocket( 0 ) ) {
            port = socket.getLocalPort();
        }
        StringBuilder cp = new StringBuilder( System.getProperty( "java.class.path" ) );
        if( TaskPlannerResultsTest.class.getClassLoader() instanceof URLClassLoader loader ) {
            for( URL url : loader.getURLs() ) {
                cp.append( File.pathSeparatorChar ).append( Path.of( url.toURI() ) );
            }
        }
        Process p = new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-Djava.awt.headless=true",
                        "-Duser.home=" + dir.resolve( "home" ), "-Djava.util.prefs.userRoot=" + dir.resolve( "prefs" ),
                        "-Djava.util.prefs.systemRoot=" + dir.resolve( "sysprefs" ), "-Dpersistence.path=" + dir.resolve( "data" ), "-cp", cp.toString(),
                        Launcher.class.getName(), String.valueOf( port ) ).directory( dir.toFile() ).redirectErrorStream( true ).start();
        p.getOutputStream().close();
        byte[] bytes = p.getInputStream().readAllBytes();
        assertTrue( p.waitFor( 120, TimeUnit.SECONDS ) );
        out = new String( bytes, StandardCharsets.UTF_8 );
    }

    /** The line that the server printed after the word. */
    static String line( String word ) {
        int i = out.indexOf( word + " " );
        assertTrue( i >= 0, out );
        return out.substring( i + word.length() + 1 ).split( "\\R" )[0];
    }

    @Test
    public void pdfFormatGivesBothPagesSideBySideOnOneLandscapePageWithTheTextAndThePrint() {
        // the minimal size: both pages of 612x792 pixels, 30 between and around them, 10 margin on each side, at 72 of 96
        assertEquals( "PDFC_export_old.pdf_new.pdf.pdf application/pdf 1 955x631 both", line( "PDF_FILE" ), out );
        assertEquals( "text, print, pdfc.guid, file", line( "PDF_FLAVORS" ), out );
        assertTrue( line( "PDF_TEXT" ).startsWith( "old.pdf, page 1: Text removed: 'The quick brown fox jumps'  old.pdf, page 1: Text added: 'The quick brown fox leaps'" ), out );
    }

    @Test
    public void imagesFormatGivesOnePngOfBothPagesForEachPage() {
        // one page: the PNG itself; several pages: the PNGs of the zip the export wrote
        assertEquals( "PDFC_export_old.pdf_new.pdf.png 1254x822 both", line( "IMAGES_FILE" ), out );
        assertEquals( "1", line( "IMAGES_COUNT" ), out );
        assertEquals( 2, out.split( "PAGES Differences of old\\.pdf and new\\.pdf(_1)?\\.png 1254x822 both" ).length - 1, out );
    }

    @Test
    public void reportFormatGivesTheReportAsPdf() {
        String report = line( "REPORT_FILE" );
        assertTrue( report.startsWith( "PDFC_report_old.pdf_new.pdf.pdf application/pdf 1 595x841 Comparison Report First document: old.pdf Second document: new.pdf" ), out );
        assertTrue( report.contains( "Differences: 2" ) && report.contains( "Compare text: True" ), out );
    }

    @Test
    public void textFormatGivesTheDifferencesAsTextAndAsFile() {
        String text = line( "TEXT_TEXT" );
        assertTrue( text.contains( "Text removed: 'The quick brown fox jumps'" ) && text.contains( "Text added: 'The quick brown fox leaps'" ), out );
        assertEquals( "PDFC_text_old.pdf_new.pdf.txt " + text, line( "TEXT_FILE" ), out );
    }

    @Test
    public void everyFormatCarriesTheGuidAndTheCleanupRemovesTheComparisonWithoutTitle() {
        // 4 formats with the GUID of the stored comparison, stored before the cleanup, gone after it; its 2 differences
        assertEquals( "4 true false 2", line( "GUID" ), out );
    }

    /** Starts the server, stores a comparison begun behind the license check and builds the results of each format. */
    public static class Launcher {

        public static void main( String[] args ) throws Exception {
            PDFCServerTest.startServer( args[0] );
            try( UserAccountScope userScope = UserAccountScope.create( UserManager.ADMINISTRATOR_ID ) ) {
                run();
            } catch( Throwable th ) {
                th.printStackTrace();
                System.exit( 1 );
            }
            System.exit( 0 );
        }

        /** Stores the comparison of the two documents, begun behind the license check. */
        static ComparePersistence compare( byte[] first, byte[] second ) throws Exception {
            GUID guid = GUID.generateNew();
            ComparePersistence persistence = ComparisonJob2.getPersistenceFactory().createPersistence( guid,
                            new UserSession( UserManager.ADMINISTRATOR_ID, guid.toString() ), "taskplanner.pdfc" );
            persistence.saveDocument( "old.pdf", 0, new ByteArrayInputStream( first ), true );
            persistence.saveDocument( "new.pdf", 0, new ByteArrayInputStream( second ), false );
            persistence.comparePersistence( new BehindTheCheck() ).get( 60, TimeUnit.SECONDS );
            return persistence;
        }

        static void run() throws Exception {
            // two pages: the images come as one PNG a page
            ExportResultContainer pages = results( "images", compare( pdf( "One", "Two" ), pdf( "One", "Three" ) ).getGUID() );
            for( Result result : pages.getResults( ResultFlavor.FILE ) ) {
                try( InputStream in = ((FileResult)result).getFileContent() ) {
                    BufferedImage image = ImageIO.read( in );
                    System.out.println( "PAGES " + ((FileResult)result).getFileName() + " " + image.getWidth() + "x" + image.getHeight() + " " + sides( image ) );
                }
            }
            pages.cleanup();
            ComparePersistence persistence = compare( pdf( "The quick brown fox jumps" ), pdf( "The quick brown fox leaps" ) );
            GUID guid = persistence.getGUID();
            int guids = 0;
            List<ExportResultContainer> containers = new ArrayList<>();
            for( String format : new String[] { "pdf", "images", "report", "text" } ) {
                ExportResultContainer container = results( format, guid );
                String name = format.toUpperCase();
                if( format.equals( "pdf" ) ) {
                    System.out.println( "PDF_FLAVORS " + String.join( ", ", container.getFlavors().stream().map( ResultFlavor::toString ).toList() ) );
                }
                List<Result> files = container.getResults( ResultFlavor.FILE );
                for( Result result : files ) {
                    FileResult file = (FileResult)result;
                    String line = file.getFileName() + " ";
                    try( InputStream in = file.getFileContent() ) {
                        if( format.equals( "images" ) ) {
                            BufferedImage image = ImageIO.read( in );
                            line += image.getWidth() + "x" + image.getHeight() + " " + sides( image );
                        } else if( format.equals( "text" ) ) {
                            line += new String( in.readAllBytes(), StandardCharsets.UTF_8 ).replaceAll( "\\R", " " );
                        } else {
                            try( PDDocument doc = Loader.loadPDF( in.readAllBytes() ) ) {
                                PDRectangle box = doc.getPage( 0 ).getMediaBox();
                                line += file.getFileContentType() + " " + doc.getNumberOfPages() + " " + (int)box.getWidth() + "x" + (int)box.getHeight() + " "
                                                + (format.equals( "pdf" ) ? sides( new PDFRenderer( doc ).renderImage( 0 ) )
                                                                : new PDFTextStripper().getText( doc ).replaceAll( "\\R", " " ));
                            }
                        }
                    }
                    System.out.println( name + "_FILE " + line );
                }
                if( format.equals( "images" ) ) {
                    System.out.println( "IMAGES_COUNT " + files.size() );
                }
                for( Result result : container.getResults( ResultFlavor.TEXT ) ) {
                    System.out.println( name + "_TEXT " + new String( ((TextResult)result).getTextContent().readAllBytes(), StandardCharsets.UTF_8 ).replaceAll( "\\R", " " ) );
                }
                for( Result result : container.getResults( GuidResultAction.GUID_FLAVOR ) ) {
                    guids += ((GuidResult)result).getGuid().equals( guid ) ? 1 : 0;
                }
                containers.add( container );
            }
            boolean stored = ComparisonJob2.getPersistenceFactory().getPersistence( guid ) != null;
            // the task planner cleans the results up after the actions: the comparison without a title goes
            containers.forEach( ExportResultContainer::cleanup );
            System.out.println( "GUID " + guids + " " + stored + " " + (ComparisonJob2.getPersistenceFactory().getPersistence( guid ) != null) + " "
                            + persistence.getMetaData().getProperty( "differences.count" ) );
        }

        /** Whether the left and the right half of the image each show a page with text: "both", "left", "right" or "none". */
        static String sides( BufferedImage image ) {
            int[] dark = new int[2];
            for( int x = 0; x < image.getWidth(); x++ ) {
                for( int y = 0; y < image.getHeight(); y++ ) {
                    dark[x * 2 / image.getWidth()] += (image.getRGB( x, y ) & 0xFF) < 128 ? 1 : 0;
                }
            }
            return dark[0] > 50 ? dark[1] > 50 ? "both" : "left" : dark[1] > 50 ? "right" : "none";
        }

        /** The results as the single comparison job builds them after its comparison, with the job's default options. */
        static ExportResultContainer results( String format, GUID id ) {
            List<Result> results = new ArrayList<>();
            List<ExportResultContainer.Exportable> fileResults = new ArrayList<>();
            switch( format ) {
                case "report":
                    fileResults.add( new ReportExportResult( id, false, "PDF" ) );
                    results.add( new DifferencesTextResult( id, DifferencesTextResult.ContentMode.text ) );
                    break;
                case "images":
                    fileResults.add( new PngExportResult( id, false ) );
                    results.add( new DifferencesTextResult( id, DifferencesTextResult.ContentMode.text ) );
                    results.add( new ComparePrintResult( id, false ) );
                    break;
                case "text":
                    results.add( new DifferencesTextResult( id, DifferencesTextResult.ContentMode.textAndFile ) );
                    break;
                default:
                    fileResults.add( new PdfExportResult( id, false, false, false, false, false, false, true, "both", null ) );
                    results.add( new DifferencesTextResult( id, DifferencesTextResult.ContentMode.text ) );
                    results.add( new ComparePrintResult( id, false ) );
            }
            results.add( new GuidResult( id ) );
            return new ExportResultContainer( results, fileResults, new HashMap<>() );
        }

        /** A PDF with a page for each text. */
        static byte[] pdf( String... texts ) throws Exception {
            try( PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream() ) {
                for( String text : texts ) {
                    PDPage page = new PDPage();
                    doc.addPage( page );
                    try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                        cs.beginText();
                        cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 14 );
                        cs.newLineAtOffset( 72, 700 );
                        cs.showText( text );
                        cs.endText();
                    }
                }
                doc.save( out );
                return out.toByteArray();
            }
        }
    }

}
