/*
 * Runs the exporters over a comparison assembled by hand: setUp writes PDFs with one line of text
 * per page, differing only in the last word, and compare reads both through read and then feeds
 * the result model the sequence START, InfoData, page data, COMPARING, InfoData with page counts,
 * PartialDiffs and FINISHED before detaching the presenter and finishing it. A PdfcSession is
 * thread-local for the duration of compare and is always reset afterwards. The tests then check
 * what each presenter wrote: image sizes and dark pixel counts through dark, zip entry counts, PDF
 * encryption and page counts, printing, the JSON summary, print ranges, and a child process that
 * checks command line parsing up to the license check.
 */
package com.inet.pdfc.presenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PageReadDone;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.MultiEnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.CommandLineParameter;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.FilterUtils;

/**
 * The exports of a comparison. The license check stays in force, so each presenter gets the data that a comparison
 * produces behind it: the pages read by the parser and the groups of the comparison engine, sent to the result model
 * in the order the comparator sends them. The command line is checked up to the license check.
 */
public class ExportPresenterTest {

    /**
     * Static so the BeforeAll method can use it; it holds the home and preference folders and
     * every input PDF for the whole class.
     */
    @TempDir
    static Path home;

    /**
     * first and second differ on page 1 only; single1 and single2 have one page each and differ on
     * it.
     */
    static File first, second, single1, single2;

    @BeforeAll
    static void setUp() throws IOException {
        System.setProperty( "user.home", home.resolve( "home" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", home.resolve( "prefs" ).toString() );
        PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();
        // Page 1 differs by jumps against leaps, page 2 is equal, so exactly one page has
        // differences.
        first = pdf( "doc1.pdf", "jumps", "jumps" );
        second = pdf( "doc2.pdf", "leaps", "jumps" );
        single1 = pdf( "one1.pdf", "jumps" );
        single2 = pdf( "one2.pdf", "leaps" );
    }

    /** A document with a line of text on each page, ending with the given words. */
    static File pdf( String name, String... words ) throws IOException {
        // Files go straight into the shared folder, so every name must be unique; the three-page
        // files created by a test land here too.
        File file = home.resolve( name ).toFile();
        try( PDDocument doc = new PDDocument() ) {
            // One A4 page per word, so the page count equals the number of words, and the text is
            // "Page n the quick brown fox" followed by that word.
            for( int i = 0; i < words.length; i++ ) {
                PDPage page = new PDPage( PDRectangle.A4 );
                doc.addPage( page );
                try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                    cs.beginText();
                    cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 14 );
                    cs.newLineAtOffset( 72, 700 );
                    cs.showText( "Page " + ( i + 1 ) + " the quick brown fox " + words[i] );
                    cs.endText();
                }
            }
            doc.save( file );
        }
        return file;
    }

    /**
     * Compares the documents behind the license check and sends the results to the presenter's model, then ends the
     * job as the comparison runner does.
     */
    static ResultModel compare( BasePresenter presenter, DefaultSetting settings, File a, File b ) throws Exception {
        IProfile profile = new DefaultProfile();
        ResultModel model = new ResultModel();
        model.setSetting( settings );
        // The updater's image cache is the session's store map, the same map that read fills with
        // each page, so presenters that render pages can get them from there.
        PdfcSession session = PdfcSession.createSession( new PdfcRenderCache() );
        session.setThreadLocal();
        try {
            ResultModelUpdater updater = new ResultModelUpdater( model );
            updater.setImageCache( session.getStoreMap() );
            // The presenter is attached before any data is sent, so it sees every message from
            // START on.
            presenter.setModel( model );
            PdfSource s1 = new FilePdfSource( a ), s2 = new FilePdfSource( b );
            updater.addData( new ProgressState( State.START, 0f ) );
            updater.addData( new InfoData( s1, s2, profile ) );
            List<DrawableElement> left = new ArrayList<>(), right = new ArrayList<>();
            int n1 = read( s1, true, left, updater, session, profile );
            int n2 = read( s2, false, right, updater, session, profile );
            updater.addData( new ProgressState( State.COMPARING, 3f ) );
            // The second InfoData carries the page counts n1 and n2; the JSON test expects 2 and 2
            // for doc1 and doc2.
            updater.addData( new InfoData( s1, s2, n1, n2, profile ) );
            // The differences of all elements of both documents are computed in one call and sent
            // as a single PartialDiffs after both documents have been read.
            updater.addData( new PartialDiffs( AbstractComparator.simpleDiff( left, right, profile, true ), true ) );
            updater.addData( new ProgressState( State.FINISHED ) );
            // The presenter is detached before PresenterManager.finish, in the same order as the
            // end of a comparison job.
            presenter.detachFromModel();
            PresenterManager.finish( presenter );
        } finally {
            // In finally, so a failing presenter never leaves the session attached to the test
            // thread.
            session.resetThreadLocal();
        }
        return model;
    }

    /**
     * Reads every page in the profile's page range for the given side. For each page it stores the
     * page in the session, sends its size, collects its elements and then sends PageReadDone, and
     * it returns the number of pages, which becomes n1 or n2 in compare.
     */
    static int read( PdfSource source, boolean first, List<DrawableElement> elements, ResultModelUpdater updater, PdfcSession session,
                     IProfile profile ) throws Exception {
        int count = 0;
        // A null feature array is passed, and the document is closed once its pages have been
        // read; the elements are collected while it is still open.
        try( Document doc = DocumentReader.getInstance().readDocumentReduced( source, (DocumentFactory.FEATURE[])null ) ) {
            EnumerationProgress<Page> pages = MultiEnumerationProgress.forPageRanges( doc, FilterUtils.getPageRange( profile, first ) );
            while( pages.hasMoreElements() ) {
                Page page = pages.nextElement();
                session.getStoreMap().putPage( page, first );
                updater.addData( new PageDataImpl( page.getPageIndex(), first, page.getWidth(), page.getHeight() ) );
                elements.addAll( page.getElementList().getList() );
                updater.addData( new PageReadDone( page.getPageIndex(), first ) );
                count++;
            }
        }
        return count;
    }

    /**
     * Turns on only the given export flags; settings() with no arguments turns on none of them.
     */
    static DefaultSetting settings( Settings.EXPORT... enabled ) {
        DefaultSetting settings = new DefaultSetting();
        settings.setEnabled( true, enabled );
        return settings;
    }

    /** The number of pixels between the columns x0 and x1 that are darker than light grey. */
    static int dark( BufferedImage img, int x0, int x1 ) {
        return dark( img, x0, 0, x1, img.getHeight() );
    }

    /** The number of pixels in the area that are darker than light grey. */
    static int dark( BufferedImage img, int x0, int y0, int x1, int y1 ) {
        int count = 0;
        for( int x = x0; x < x1; x++ ) {
            for( int y = y0; y < y1; y++ ) {
                int rgb = img.getRGB( x, y );
                // The pixel must have some alpha and a sum of red, green and blue below 300: black
                // (0+0+0) counts, (100,100,99) = 299 counts, and light grey (200,200,200) = 600
                // does not.
                if( ( rgb >>> 24 ) > 0 && ( ( rgb >> 16 ) & 0xff ) + ( ( rgb >> 8 ) & 0xff ) + ( rgb & 0xff ) < 300 ) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void differenceImagesPerPageWithXorOriginalsAndScale( @TempDir Path out ) throws Exception {
        DifferencesImagePresenter presenter = new DifferencesImagePresenter( out.toFile() );
        DefaultSetting settings = settings( Settings.EXPORT.CREATE_XORIMAGES, Settings.EXPORT.CREATE_ORIGIMAGES,
                                            Settings.EXPORT.CREATE_DIFFIMAGES_FIRST, Settings.EXPORT.CREATE_DIFFIMAGES_SECOND );
        // With scale 2 an A4 page, 595 points wide, is rendered about 1190 pixels wide.
        settings.setSetting( 2.0, Settings.IMAGE_SCALE_FACTOR.name() ); // as -imagescale 2 sets it
        compare( presenter, settings, first, second );
        assertNull( presenter.getLastPresenterException() );

        // The images go into a subfolder named after the first document.
        File folder = out.resolve( "doc1.pdf" ).toFile();
        BufferedImage orig = ImageIO.read( new File( folder, "orig_page1.png" ) );
        assertEquals( 2 * 595, orig.getWidth(), 2 ); // A4 at scale 2
        assertTrue( new File( folder, "orig_page2.png" ).isFile() && new File( folder, "new_page2.png" ).isFile() );
        // one difference image for the page with differences: first page, XOR of both, second page
        File[] diffs = folder.listFiles( ( dir, name ) -> name.contains( "diffpage" ) );
        // Only page 1 differs, so page 2 gets originals but no difference image.
        assertEquals( 1, diffs.length );
        assertEquals( "PDFC_diffpage1_doc1_doc2.png", diffs[0].getName() );
        BufferedImage diff = ImageIO.read( diffs[0] );
        // The difference image holds three panes, each as wide as one page: first document, XOR,
        // second document.
        assertEquals( 3 * orig.getWidth(), diff.getWidth() );
        int w = orig.getWidth();
        assertTrue( dark( diff, 0, w ) > 0 && dark( diff, w, 2 * w ) > 0 && dark( diff, 2 * w, 3 * w ) > 0 );
    }

    @Test
    public void printPngWritesAZipOfPagesOrOnePng( @TempDir Path out ) throws Exception {
        // No export flags are set; two pages give a zip with one entry per page.
        compare( new DifferencesPNGPresenter( out.toFile() ), settings(), first, second );
        File zip = out.resolve( "PDFC_differences_doc1_doc2.zip" ).toFile();
        try( ZipFile zf = new ZipFile( zip ) ) {
            assertEquals( 2, zf.size() );
            BufferedImage page = ImageIO.read( zf.getInputStream( zf.entries().nextElement() ) );
            // both documents side by side
            assertTrue( dark( page, 0, page.getWidth() / 2 ) > 0 && dark( page, page.getWidth() / 2, page.getWidth() ) > 0 );
        }

        // With one page per document the output is a single PNG instead of a zip.
        compare( new DifferencesPNGPresenter( out.toFile() ), settings(), single1, single2 );
        assertTrue( out.resolve( "PDFC_differences_one1_one2.png" ).toFile().isFile() );
    }

    @Test
    public void noFileWhenOnlyOnDifferencesAndTheDocumentsAreEqual( @TempDir Path out ) throws Exception {
        // first is compared with itself, so there are no differences, and with ONLY_ON_DIFFERENCES
        // neither the PDF nor the PNG presenter writes a file.
        DefaultSetting settings = settings( Settings.EXPORT.ONLY_ON_DIFFERENCES );
        compare( new DifferencesPDFPresenter( out.toFile() ), settings, first, first );
        compare( new DifferencesPNGPresenter( out.toFile() ), settings, first, first );
        assertEquals( 0, out.toFile().list().length );
    }

    @Test
    public void differencePdfShowsBothDocumentsAndIsProtected( @TempDir Path out ) throws Exception {
        DifferencesPDFPresenter presenter = new DifferencesPDFPresenter( out.toFile() );
        // Set before the comparison so the written PDF is encrypted with it.
        presenter.setPassword( "secret" );
        compare( presenter, settings(), first, second );
        assertNull( presenter.getLastPresenterException() );
        File pdf = out.resolve( "PDFC_differences_doc1_doc2.pdf" ).toFile();
        // Opening without a password fails the same way as opening with a wrong one.
        assertThrows( InvalidPasswordException.class, () -> Loader.loadPDF( pdf ).close() );
        assertThrows( InvalidPasswordException.class, () -> Loader.loadPDF( pdf, "wrong" ).close() );
        try( PDDocument doc = Loader.loadPDF( pdf, "secret" ) ) {
            assertTrue( doc.isEncrypted() );
            assertEquals( 2, doc.getNumberOfPages() ); // one pair of pages on each
            // 144 DPI is twice the 72 points per inch, so the rendered page has enough pixels for
            // the region checks.
            BufferedImage img = new PDFRenderer( doc ).renderImageWithDPI( 0, 144 );
            int w = img.getWidth(), h = img.getHeight();
            // below the header: page 1 of both documents side by side, the pages 2 below them
            assertTrue( dark( img, 0, h / 20, w / 2, h / 2 ) > 50, "page 1 of the first document" );
            assertTrue( dark( img, w / 2, h / 20, w, h / 2 ) > 50, "page 1 of the second document" );
            assertTrue( dark( img, 0, h / 2, w / 2, h * 9 / 10 ) > 50 && dark( img, w / 2, h / 2, w, h * 9 / 10 ) > 50, "pages 2" );
        }
    }

    @Test
    public void printGoesToTheDefaultPrinter() throws Exception {
        // Depends on the machine: with no default printer only the failing constructor is checked,
        // otherwise a real print job runs.
        PrintService service = PrintServiceLookup.lookupDefaultPrintService();
        // the attributes of -export print
        PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        attributes.add( MediaSizeName.ISO_A4 );
        attributes.add( OrientationRequested.LANDSCAPE );
        if( service == null ) {
            // without a default printer the presenter can not be made
            NullPointerException e = assertThrows( NullPointerException.class, () -> new DifferencesPrintPresenter( null, attributes ) );
            assertEquals( "Service cannot be null", e.getMessage() );
            return;
        }
        DifferencesPrintPresenter presenter = new DifferencesPrintPresenter( service, attributes );
        compare( presenter, settings(), first, second );
        assertNull( presenter.getLastPresenterException() );
    }

    @Test
    public void jsonSummaryOfTheJsonPlugin( @TempDir Path out ) throws Exception {
        // The parameter is looked up by its key among the plug-in parameters; orElseThrow fails
        // the test if the JSON plug-in is not loaded.
        CommandLineParameter json = PluginManager.get( CommandLineParameter.class ).stream().filter( p -> "json".equals( p.getKey() ) ).findFirst()
                                                 .orElseThrow();
        assertEquals( 'j', json.getShortcut() );
        assertFalse( json.hasValue() );
        assertTrue( json.getHelpMessage().contains( "-j, -json" ), json.getHelpMessage() );

        // the presenter that the parameter adds; the job's end calls onFinish again after the comparison
        JsonSummaryPresenter presenter = new JsonSummaryPresenter( out.toFile() );
        compare( presenter, settings(), first, second );
        // The folder holds exactly one file, so calling onFinish again at the end of the job
        // writes no second summary.
        File[] files = out.toFile().listFiles();
        assertEquals( 1, files.length );
        assertTrue( files[0].getName().endsWith( ".json" ) );
        String text = Files.readString( files[0].toPath() );
        // One comparison whose documents differ; pagesTotal is 2 because both documents have 2
        // pages.
        assertTrue( text.contains( "\"numberOfComparisons\":1,\"numberOfDifferentDocuments\":1," ), text );
        assertTrue( text.contains( "\"pagesFirst\":2,\"pagesSecond\":2,\"pagesTotal\":2," ), text );
        assertTrue( text.contains( "\"firstName\":\"doc1.pdf\",\"secondName\":\"doc2.pdf\"" ), text );
    }

    @Test
    public void exportOptionsOfTheCommandLineReachTheLicenseCheck( @TempDir Path dir ) throws Exception {
        // Starts the command line main class with the running JVM and class path, headless, with
        // its home and preferences in the temporary folder, with every export option and an
        // invalid -imagescale value.
        List<String> cmd = new ArrayList<>( List.of( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(),
                        "-Djava.awt.headless=true", "-Duser.home=" + dir.resolve( "home" ), "-Djava.util.prefs.userRoot=" + dir.resolve( "prefs" ),
                        "-cp", System.getProperty( "java.class.path" ), "com.inet.pdfc.PDFC", first.getPath(), second.getPath(), "-r", "out",
                        "-export", "image, printpng;printpdf", "-x", "-o", "-f", "-s", "-i", "-imagescale", "abc", "-exportpw", "pw",
                        "-sides", "left", "-overlap", "0.5", "-header", "true", "-scaletofit", "true", "-p", "-j" ) );
        // The working folder is the temporary folder, so the relative result folder out would be
        // created there; stderr is merged into stdout.
        Process p = new ProcessBuilder( cmd ).directory( dir.toFile() ).redirectErrorStream( true ).start();
        // All output is read before waitFor, so the child never blocks on a full pipe.
        String text = new String( p.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        assertTrue( p.waitFor( 120, TimeUnit.SECONDS ) );
        // Exit code 2, and the message text is included if the assertion fails.
        assertEquals( 2, p.exitValue(), text );
        assertTrue( text.contains( "Invalid value for -imagescale: abc" ), text );
        assertTrue( text.contains( "No valid license" ), text );
        // No option is reported as unknown, so every option given on the command line was accepted
        // by the parser.
        assertFalse( text.contains( "Unknown" ), text );
        // The run ends at the license check before any result folder is created.
        assertFalse( dir.resolve( "out" ).toFile().exists() );
    }

    @Test
    public void pngPrintRangeWithAnOpenEndRunsToTheLastPage( @TempDir Path out ) throws Exception {
        DifferencesPNGPresenter presenter = new DifferencesPNGPresenter( out.toFile() );
        presenter.setPrintRange( 1, -1 ); // from the second page to the last
        // Three pages with only page 1 differing; pages 2 and 3 of the range give two zip entries.
        compare( presenter, settings(), pdf( "three1.pdf", "jumps", "jumps", "jumps" ), pdf( "three2.pdf", "leaps", "jumps", "jumps" ) );
        assertNull( presenter.getLastPresenterException() );
        try( ZipFile zf = new ZipFile( out.resolve( "PDFC_differences_three1_three2.zip" ).toFile() ) ) {
            assertEquals( 2, zf.size() );
        }
    }

    @Test
    public void pdfPrintRangeWithAnOpenEndRunsToTheLastPage( @TempDir Path out ) throws Exception {
        DifferencesPDFPresenter presenter = new DifferencesPDFPresenter( out.toFile() );
        presenter.setPrintRange( 1, -1 ); // from the second page to the last
        compare( presenter, settings(), first, second );
        assertNull( presenter.getLastPresenterException() );
        try( PDDocument doc = Loader.loadPDF( out.resolve( "PDFC_differences_doc1_doc2.pdf" ).toFile() ) ) {
            // Two pages starting from the second leave only the second page in the PDF.
            assertEquals( 1, doc.getNumberOfPages() );
        }
    }
}
