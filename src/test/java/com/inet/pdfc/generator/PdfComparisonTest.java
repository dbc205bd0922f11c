package com.inet.pdfc.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.pdfc.PDFComparer;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.DirectoryPdfSource;
import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.ComparatorFactory;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.interfaces.DocumentFactory.FEATURE;
import com.inet.pdfc.presenter.ConsolePresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.ThreadPool;

/**
 * The comparison engine. A comparison begins with the license check (AbstractComparator.prepare), which no test can
 * pass; so the tests check that it is reached and run the comparator's work that follows it as prepare and runCompare
 * join it: the documents read by the PDF parser, the pages read by PDFParserTask into the ComparisonGenerator with the
 * page comparer of the compare mode, the results in a ResultModel.
 */
public class PdfComparisonTest {

    @BeforeAll
    static void startPlugins( @TempDir Path home ) {
        System.setProperty( "user.home", home.toString() );
        System.setProperty( "java.util.prefs.userRoot", home.resolve( "prefs" ).toString() );
        PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();
    }

    /**
     * A page: "The {word} brown fox jumps", below "over the lazy dog" (bold or not), optional red text, a line and an
     * image.
     */
    static File pdf( Path dir, String name, String word, boolean bold, String extra, int imageX, float lineEnd ) throws Exception {
        File file = dir.resolve( name ).toFile();
        try( PDDocument doc = new PDDocument() ) {
            PDPage page = new PDPage( PDRectangle.A4 );
            doc.addPage( page );
            BufferedImage img = new BufferedImage( 40, 30, BufferedImage.TYPE_INT_RGB );
            for( int x = 0; x < 40; x++ ) {
                for( int y = 0; y < 30; y++ ) {
                    img.setRGB( x, y, ( x * 6 ) << 16 | y * 8 );
                }
            }
            try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                String[] lines = { "The " + word + " brown fox jumps", "over the lazy dog", extra };
                for( int i = 0; i < lines.length && lines[i] != null; i++ ) {
                    cs.beginText();
                    cs.setFont( new PDType1Font( i == 1 && bold ? Standard14Fonts.FontName.HELVETICA_BOLD : Standard14Fonts.FontName.HELVETICA ), 12 );
                    cs.newLineAtOffset( 72, 760 - 30 * i );
                    cs.showText( lines[i] );
                    cs.endText();
                }
                cs.moveTo( 72, 600 );
                cs.lineTo( lineEnd, 600 );
                cs.stroke();
                cs.drawImage( LosslessFactory.createFromImage( doc, img ), imageX, 400, 80, 60 );
            }
            doc.save( file );
        }
        return file;
    }

    static File base( Path dir, String name ) throws Exception {
        return pdf( dir, name, "quick", false, null, 72, 300 );
    }

    static ResultModel compare( PdfSource first, PdfSource second, IProfile profile, ResultModel model ) throws Exception {
        return compare( first, second, profile, model, null );
    }

    /**
     * The work of AbstractComparator after its license check (startComparison from the reading of the documents on,
     * then execute), in a session as the compare runner gives it. With starting the reader of that document (true: the
     * first) starts alone, the other once the first page of that one is in the model.
     */
    public static ResultModel compare( PdfSource first, PdfSource second, IProfile profile, ResultModel model, Boolean starting ) throws Exception {
        PdfcSession session = PdfcSession.createSession( new PdfcRenderCache() );
        session.setThreadLocal();
        try {
            ResultModelUpdater updater = new ResultModelUpdater( model );
            updater.setImageCache( session.getStoreMap() );
            InfoData info = new InfoData( first, second, profile );
            updater.addData( info );
            FEATURE[] features = Arrays.stream( FEATURE.values() ).filter( f -> f != FEATURE.textNoCharMapping ).toArray( FEATURE[]::new );
            Document doc1 = DocumentReader.getInstance().readDocumentReduced( first, features );
            doc1.setProfile( profile );
            Document doc2 = DocumentReader.getInstance().readDocumentReduced( second, features );
            doc2.setProfile( profile );
            AbstractComparator comparator = ServerPluginManager.getInstance()
                            .getSingleInstanceByName( ComparatorFactory.class, profile.getString( PDFCProperty.CONTINUOUS_COMPARE ), false ).createComparator( profile );
            ProgressTracker tracker = new ProgressTracker( updater );
            PageDataGenerator pages = comparator.createComparer( updater, tracker, session.getStoreMap() );
            ComparatorProperties properties = new ComparatorProperties();
            pages.configure( properties );
            ComparisonGenerator generator = new ComparisonGenerator( info, pages, updater, tracker );
            // as runCompare: the parser tasks on sub threads of the session, the comparison on this one
            PDFParserTask[] tasks = { new PDFParserTask( doc1, first.getName(), session.getStoreMap(), tracker, generator, true, properties, Integer.MAX_VALUE, profile ),
                            new PDFParserTask( doc2, second.getName(), session.getStoreMap(), tracker, generator, false, properties, Integer.MAX_VALUE, profile ) };
            boolean one = !Boolean.FALSE.equals( starting );
            ThreadPool.Work<Void> oneWork = ThreadPool.DEFAULT.startSubThread( tasks[one ? 0 : 1], session );
            for( int i = 0; starting != null && i < 200 && model.getPageCount( one ) == 0; i++ ) {
                Thread.sleep( 50 );
            }
            ThreadPool.Work<Void> otherWork = ThreadPool.DEFAULT.startSubThread( tasks[one ? 1 : 0], session );
            generator.runComparison();
            oneWork.get();
            otherWork.get();
            doc1.close();
            doc2.close();
            updater.addData( new ProgressState( State.FINISHED ) );
            return model;
        } finally {
            session.resetThreadLocal();
        }
    }

    public static List<String> messages( ResultModel model ) {
        List<String> result = new ArrayList<>();
        for( DiffGroup group : model.getDifferences( false ) ) {
            for( Modification modification : group.getModifications() ) {
                result.add( modification.getMessage().trim() );
            }
        }
        return result;
    }

    static List<String> compare( File first, File second ) throws Exception {
        return messages( compare( new FilePdfSource( first ), new FilePdfSource( second ), new DefaultProfile(), new ResultModel() ) );
    }

    @Test
    public void findsEachKindOfDifferenceAndNoneInEqualFiles( @TempDir Path dir ) throws Exception {
        File base = base( dir, "base.pdf" );
        assertEquals( List.of(), compare( base, base( dir, "equal.pdf" ) ) );
        assertEquals( List.of( "Text replaced: 'quick' -> 'slow'" ), compare( base, pdf( dir, "word.pdf", "slow", false, null, 72, 300 ) ) );
        assertEquals( List.of( "Text changed: 'over the lazy dog' font style plain -> bold" ), compare( base, pdf( dir, "bold.pdf", "quick", true, null, 72, 300 ) ) );
        File added = pdf( dir, "added.pdf", "quick", false, "added words here", 72, 300 );
        assertEquals( List.of( "Text added: 'added words here'" ), compare( base, added ) );
        assertEquals( List.of( "Text removed: 'added words here'" ), compare( added, base ) );
        List<String> moved = compare( base, pdf( dir, "image.pdf", "quick", false, null, 200, 300 ) );
        assertEquals( 1, moved.size(), moved.toString() );
        assertTrue( moved.get( 0 ).startsWith( "image moved" ) && moved.get( 0 ).contains( "128.0" ), moved.toString() );
        assertEquals( List.of( "Line replaced: 'Line 228 x 0' -> 'Line 328 x 0'" ), compare( base, pdf( dir, "line.pdf", "quick", false, null, 72, 400 ) ) );
        // changes in one region: each element once
        List<String> all = compare( base, pdf( dir, "all.pdf", "slow", true, "added", 200, 400 ) );
        assertEquals( 4, all.size(), all.toString() );
        assertTrue( all.contains( "Line replaced: 'Line 228 x 0' -> 'added, Line 328 x 0'" ), all.toString() );
    }

    @Test
    public void folderComparisonPairsTheFilesByName( @TempDir Path dir ) throws Exception {
        Path left = Files.createDirectories( dir.resolve( "left/sub" ) ).getParent();
        Path right = Files.createDirectories( dir.resolve( "right/sub" ) ).getParent();
        base( left, "changed.pdf" );
        pdf( right, "changed.pdf", "slow", false, null, 72, 300 );
        base( left.resolve( "sub" ), "same.pdf" );
        base( right.resolve( "sub" ), "same.PDF" );
        base( left, "onlyleft.pdf" );
        DirectoryPdfSource first = new DirectoryPdfSource( left.toFile() );
        DirectoryPdfSource second = new DirectoryPdfSource( right.toFile() );
        List<String> results = new ArrayList<>();
        // the pairing of CompareRunner.batchCompare
        for( PdfSource source : first.getPdfSources() ) {
            PdfSource other = second.getPdfSource( source.getName() );
            if( other != null ) {
                ResultModel model = compare( source, other, new DefaultProfile(), new ResultModel() );
                results.add( source.getName() + "=" + model.getDifferencesCount( false ) );
            }
        }
        assertEquals( List.of( "changed.pdf=1", "sub" + File.separator + "same.pdf=0" ), results );
        assertNull( second.getPdfSource( "onlyleft.pdf" ) );
    }

    @Test
    public void consolePresenterPrintsTheDifferencesAndTheSummary( @TempDir Path dir ) throws Exception {
        ConsolePresenter presenter = new ConsolePresenter();
        StringWriter out = new StringWriter();
        presenter.setLogWriter( new PrintWriter( out ) );
        presenter.configure( new DefaultProfile() );
        // as the compare runner does: a new model for each pair, the presenter listening to it
        for( String[] pair : new String[][] { { "a.pdf", "b.pdf" }, { "c.pdf", "d.pdf" }, { "e.pdf", "f.pdf" }, { "g.pdf", "h.pdf" } } ) {
            if( pair[0].equals( "c.pdf" ) ) {
                presenter.setMaxErrors( 1 );
            }
            File second = pair[0].equals( "e.pdf" ) ? base( dir, pair[1] ) : pdf( dir, pair[1], "slow", true, null, 72, 300 );
            ResultModel model = new ResultModel();
            presenter.setModel( model );
            compare( new FilePdfSource( base( dir, pair[0] ) ), new FilePdfSource( second ), new DefaultProfile(), model );
            presenter.detachFromModel();
        }
        presenter.onFinish();
        String text = out.toString();
        assertTrue( text.contains( "a.pdf, page 1: Text replaced: 'quick' -> 'slow'" ), text );
        assertTrue( text.contains( "a.pdf, page 1: Text changed: 'over the lazy dog' font style plain -> bold" ), text );
        // the limit of printed differences, for each file
        for( String name : new String[] { "c.pdf", "g.pdf" } ) {
            assertTrue( text.contains( name + ", page 1: Text replaced" ) && !text.contains( name + ", page 1: Text changed" ), text );
        }
        assertEquals( 2, text.split( "\\.\\.\\. and 1 more differences", -1 ).length - 1, text );
        assertTrue( text.contains( "e.pdf: no differences found" ), text );
        List<String> summary = Arrays.stream( text.split( "\\R" ) ).filter( l -> l.contains( "| " ) ).map( l -> l.replace( " ", "" ) ).collect( Collectors.toList() );
        assertEquals( List.of( "File|Differences", "a.pdf|2", "c.pdf|2", "e.pdf|0", "g.pdf|2" ), summary );
    }

    @Test
    public void pdfComparerStopsAtTheLicenseCheckAndListsItsKeys( @TempDir Path dir ) throws Exception {
        assertTrue( PDFComparer.getAvailableCompareModeKeys().containsAll( List.of( "CONTINUOUS", "STRICT" ) ) );
        assertTrue( PDFComparer.getAvailableFilterKeys().containsAll( List.of( "ORIGINALORDER", "NOCMAP", "REGEXP" ) ) );
        InvalidLicenseException ex = assertThrows( InvalidLicenseException.class, PDFComparer::new );
        assertTrue( ex.getMessage().contains( "No valid license for the API" ), ex.getMessage() );
        // compare, compareAsync and batchCompare hand each pair to a compare runner, whose comparator checks again
        File file = base( dir, "a.pdf" );
        ExecutionException failed = assertThrows( ExecutionException.class,
                                                  () -> CompareRunnerFactory.createRunner().compare( new FilePdfSource( file ), new FilePdfSource( file ) ).get() );
        assertInstanceOf( InvalidLicenseException.class, failed.getCause() );
    }

    @Test
    public void readersStoppedForAPauseLeaveTheComparisonUnfinished( @TempDir Path dir ) throws Exception {
        PdfSource first = new FilePdfSource( base( dir, "a.pdf" ) );
        PdfSource second = new FilePdfSource( pdf( dir, "b.pdf", "slow", false, null, 72, 300 ) );
        IProfile profile = new DefaultProfile();
        PdfcSession session = PdfcSession.createSession( new PdfcRenderCache() );
        session.setThreadLocal();
        try {
            ResultModel model = new ResultModel();
            ResultModelUpdater updater = new ResultModelUpdater( model );
            InfoData info = new InfoData( first, second, profile );
            updater.addData( info );
            Document doc1 = DocumentReader.getInstance().readDocument( first );
            Document doc2 = DocumentReader.getInstance().readDocument( second );
            AbstractComparator comparator = ServerPluginManager.getInstance()
                            .getSingleInstanceByName( ComparatorFactory.class, profile.getString( PDFCProperty.CONTINUOUS_COMPARE ), false ).createComparator( profile );
            ProgressTracker tracker = new ProgressTracker( updater );
            PageDataGenerator pages = comparator.createComparer( updater, tracker, session.getStoreMap() );
            ComparatorProperties properties = new ComparatorProperties();
            pages.configure( properties );
            ComparisonGenerator generator = new ComparisonGenerator( info, pages, updater, tracker );
            PDFParserTask[] tasks = { new PDFParserTask( doc1, first.getName(), session.getStoreMap(), tracker, generator, true, properties, Integer.MAX_VALUE, profile ),
                            new PDFParserTask( doc2, second.getName(), session.getStoreMap(), tracker, generator, false, properties, Integer.MAX_VALUE, profile ) };
            // as stopThreads does for a pause: the readers are stopped before they read their pages, the stop signal
            // reaches the comparison after they ended
            for( PDFParserTask task : tasks ) {
                task.stop();
                ThreadPool.DEFAULT.startSubThread( task, session ).get();
            }
            new Thread( () -> {
                try {
                    Thread.sleep( 1000 );
                } catch( InterruptedException e ) {
                    // send it now
                }
                generator.sendStopSignal();
            } ).start();
            // no document was read to its end, so the comparison does not finish with the pages read so far
            assertThrows( CancellationException.class, generator::runComparison );
            doc1.close();
            doc2.close();
        } finally {
            session.resetThreadLocal();
        }
    }

    @Test
    public void aThinRectangleDrawnWithAThickStrokeKeepsItsColor( @TempDir Path dir ) throws Exception {
        File[] files = new File[2];
        for( int i = 0; i < 2; i++ ) {
            files[i] = dir.resolve( "rectangle" + i + ".pdf" ).toFile();
            try( PDDocument doc = new PDDocument() ) {
                PDPage page = new PDPage( PDRectangle.A4 );
                doc.addPage( page );
                try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                    cs.beginText();
                    cs.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 12 );
                    cs.newLineAtOffset( 72, 760 );
                    cs.showText( "The quick brown fox jumps" );
                    cs.endText();
                    // an unfilled rectangle 2 high, its outline 4 wide: black in the first file, red in the second
                    cs.setLineWidth( 4 );
                    cs.setStrokingColor( i == 0 ? Color.BLACK : Color.RED );
                    cs.addRect( 72, 600, 200, 2 );
                    cs.stroke();
                }
                doc.save( files[i] );
            }
        }
        List<String> differences = compare( files[0], files[1] );
        assertEquals( 1, differences.size(), differences.toString() );
        assertTrue( differences.get( 0 ).contains( "line color #000000 -> #FF0000" ), differences.toString() );
    }

    @Test
    public void linesReplacedAsAWholeAreReportedLineByLine( @TempDir Path dir ) throws Exception {
        // lines at the usual spacing of 1.2 times the font size, the two middle ones replaced
        String[][] lines = { { "Start of the text", "alpha beta gamma", "delta kappa zeta", "End of the text" },
                        { "Start of the text", "omega iota sigma", "theta lemon pear", "End of the text" } };
        File[] files = new File[2];
        for( int f = 0; f < 2; f++ ) {
            files[f] = dir.resolve( f + ".pdf" ).toFile();
            try( PDDocument doc = new PDDocument() ) {
                PDPage page = new PDPage( PDRectangle.A4 );
                doc.addPage( page );
                try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                    cs.beginText();
                    cs.setFont( new PDType1Font( Standard14Fonts.FontName.COURIER ), 12 );
                    cs.setLeading( 14.4f );
                    cs.newLineAtOffset( 72, 760 );
                    for( String line : lines[f] ) {
                        cs.showText( line );
                        cs.newLine();
                    }
                    cs.endText();
                }
                doc.save( files[f] );
            }
        }
        assertEquals( List.of( "Text replaced: 'alpha beta gamma' -> 'omega iota sigma'", "Text replaced: 'delta kappa zeta' -> 'theta lemon pear'" ),
                      compare( files[0], files[1] ) );
    }
}
