package com.inet.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Time;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.report.CachedReportSource;
import com.inet.report.Engine;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.cache.CacheReportFactory;
import com.inet.report.cache.DefaultCacheReportFactory;
import com.inet.report.cache.ReportCache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.viewer.io.ArchiveFactory;

/**
 * The Swing report viewer and the ArchiveViewer on reports the engine renders: the comparison report of the product
 * with 120 rows (three pages), served through the report cache as an embedding program does. GUI tests: they need a
 * display (Xvfb in CI).
 */
public class ViewerTest {

    @TempDir
    static Path dir;

    /** Count of refreshed page requests of the engine documents. */
    static final AtomicInteger refreshes = new AtomicInteger();

    @BeforeAll
    static void setUp() {
        System.setProperty( "user.home", dir.resolve( "home" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", dir.resolve( "prefs" ).toString() );
        ReportCache.setEngineFactory( new CacheReportFactory() {
            private final DefaultCacheReportFactory keys = new DefaultCacheReportFactory();

            @Override
            public ReportEngine createReport( Properties props ) throws ReportException2 {
                Engine engine = new Engine( props.getProperty( "export_fmt" ) );
                engine.setReportFile( ViewerTest.class.getResource( "/com/inet/pdfc/presenter/PDFCReport.rpt" ) );
                Object[][] rows = new Object[120][];
                for( int i = 0; i < rows.length; i++ ) {
                    rows[i] = new Object[] { i / 10 + 1, "Replaced", 2, "Text \"alpha" + i + "\" replaced with \"beta\"" };
                }
                engine.setData( new String[] { "PageNumber", "Type", "TypeID", "Message" }, rows );
                engine.setPrompt( "DocName1", "old.pdf" );
                engine.setPrompt( "DocName2", "new.pdf" );
                if( props.getProperty( "formats" ) != null ) {
                    engine.getSettings().setEnabledFormats( props.getProperty( "formats" ).split( " " ) );
                }
                return engine;
            }

            @Override
            public ReportCacheKey createKey( Properties props ) throws ReportException2 {
                return keys.createKey( props );
            }
        } );
    }

    @AfterAll
    static void tearDown() {
        ReportCache.setEngineFactory( new DefaultCacheReportFactory() );
    }

    /** A document of the engine's report, served from the report cache. */
    static ReportDocument engineDocument() {
        return new CachedReportSource( "report=viewertest", null, null ) {
            @Override
            public byte[] refreshPageData( int page ) {
                refreshes.incrementAndGet();
                return super.refreshPageData( page );
            }
        };
    }

    public static void waitFor( String what, BooleanSupplier condition ) throws Exception {
        for( int i = 0; i < 300 && !condition.getAsBoolean(); i++ ) {
            Thread.sleep( 100 );
        }
        assertTrue( condition.getAsBoolean(), what );
    }

    public static <T extends Component> T find( Container root, Class<T> type, String nameOrText ) {
        for( Component c : root.getComponents() ) {
            if( type.isInstance( c ) && (nameOrText == null || nameOrText.equals( c.getName() )
                            || (c instanceof AbstractButton && nameOrText.equals( ((AbstractButton)c).getText() ))) ) {
                return type.cast( c );
            }
            if( c instanceof Container ) {
                T found = find( (Container)c, type, nameOrText );
                if( found != null ) {
                    return found;
                }
            }
        }
        return null;
    }

    public static <T extends Component> T findShowing( Class<T> type ) throws Exception {
        Object[] found = new Object[1];
        waitFor( type.getSimpleName() + " shown", () -> {
            for( Window w : Window.getWindows() ) {
                T c = w.isShowing() ? (type.isInstance( w ) ? type.cast( w ) : find( w, type, null )) : null;
                if( c != null ) {
                    found[0] = c;
                }
            }
            return found[0] != null;
        } );
        return type.cast( found[0] );
    }

    /** Runs an export of the viewer's export worker and waits for its end. */
    static File export( ReportViewer2 viewer, ReportDocument doc, String format ) throws Exception {
        File file = dir.resolve( "report." + format ).toFile();
        Properties options = new Properties();
        options.setProperty( "export_fmt", format );
        options.setProperty( "file", file.getPath() );
        Progress progress = viewer != null ? viewer.createExport( options ) : new ExportWorker( null, doc, options );
        if( viewer == null ) {
            progress.start();
        }
        waitFor( format + " export", progress::isFinished );
        assertEquals( Progress.STATUS_FINISHED, progress.getStatus(), format );
        return file;
    }

    /** A frame with a viewer showing the engine's report with all its pages. */
    static ReportViewer2 openViewer( JFrame[] frame ) throws Exception {
        return openViewer( frame, engineDocument() );
    }

    /** A frame with a viewer showing the given document of the engine's report with all its pages. */
    static ReportViewer2 openViewer( JFrame[] frame, ReportDocument doc ) throws Exception {
        ReportViewer2[] view = new ReportViewer2[1];
        SwingUtilities.invokeAndWait( () -> {
            frame[0] = new JFrame();
            ReportViewer viewer = new ReportViewer();
            frame[0].getContentPane().add( viewer );
            frame[0].setSize( 900, 700 );
            frame[0].setVisible( true );
            view[0] = viewer.openDocument( doc, true );
        } );
        waitFor( "three pages", () -> view[0].getTotalPages() == 3 );
        return view[0];
    }

    @Test
    public void archiveViewerOpensEngineArchiveFromChooser() {
        assertTimeoutPreemptively( Duration.ofSeconds( 60 ), () -> {
            // the engine writes the archive, as for a request with export_fmt=jra
            File jra = export( null, engineDocument(), "jra" );
            assertEquals( 3, ArchiveFactory.readArchive( new FileInputStream( jra ) ).getPageCount() );

            // started from a class directory, not from a jar with data.jra, it offers the file chooser
            new Thread( () -> ArchiveViewer.main( new String[0] ) ).start();
            JFileChooser chooser = findShowing( JFileChooser.class );
            assertTrue( chooser.getFileFilter().accept( jra ) );
            SwingUtilities.invokeAndWait( () -> {
                chooser.setSelectedFile( jra );
                chooser.approveSelection();
            } );
            ReportViewer viewer = findShowing( ReportViewer.class );
            waitFor( "archive pages", () -> viewer.getCurrentViewer() != null && viewer.getCurrentViewer().getTotalPages() == 3 );
            SwingUtilities.getWindowAncestor( viewer ).dispose();
        } );
    }

    @Test
    public void viewerNavigatesZoomsSearchesAndRefreshes() {
        assertTimeoutPreemptively( Duration.ofSeconds( 60 ), () -> {
            JFrame[] frame = new JFrame[1];
            ReportViewer2 view = openViewer( frame );
            SwingUtilities.invokeAndWait( () -> view.nextPage() );
            waitFor( "page 2", () -> view.getCurrentPage() == 2 );
            SwingUtilities.invokeAndWait( () -> view.lastPage() );
            waitFor( "page 3", () -> view.getCurrentPage() == 3 );
            SwingUtilities.invokeAndWait( () -> view.gotoPage( 1 ) );
            waitFor( "page 1", () -> view.getCurrentPage() == 1 );
            SwingUtilities.invokeAndWait( () -> view.setZoomFactor( 2f ) );
            waitFor( "zoom 2", () -> view.getZoomFactor() == 2f );
            ReportViewer viewer = (ReportViewer)view.getDocumentManager();
            SwingUtilities.invokeAndWait( () -> viewer.getActions().getActionById( ViewerActions.ACTION_ZOOM_OUT ).actionPerformed( null ) );
            waitFor( "zoomed out", () -> view.getZoomFactor() < 2f );

            // a regular expression, not case sensitive: alpha10 to alpha19
            SwingUtilities.invokeAndWait( () -> {
                viewer.getActions().getActionById( ViewerActions.ACTION_SEARCH ).actionPerformed( null );
                SearchPanel search = find( viewer, SearchPanel.class, null );
                find( search, JComboBox.class, null ).getEditor().setItem( "ALPHA1\\d\\b" );
                find( search, JCheckBox.class, "Vcb_RegEx" ).setSelected( true );
                find( search, AbstractButton.class, "Search" ).doClick();
            } );
            JList<?> results = find( find( viewer, SearchPanel.class, null ), JList.class, null );
            waitFor( "10 hits", () -> results.getModel().getSize() == 10 );

            int before = refreshes.get();
            SwingUtilities.invokeAndWait( () -> view.refresh() );
            waitFor( "pages fetched again", () -> refreshes.get() > before );
            waitFor( "three pages after refresh", () -> view.getTotalPages() == 3 );
            frame[0].dispose();
        } );
    }

    @Test
    public void exportDialogExportsEngineFormats() {
        assertTimeoutPreemptively( Duration.ofSeconds( 60 ), () -> {
            JFrame[] frame = new JFrame[1];
            ReportViewer2 view = openViewer( frame );
            ReportViewer viewer = (ReportViewer)view.getDocumentManager();
            File pdf = dir.resolve( "dialog.pdf" ).toFile();
            new Thread( () -> viewer.getActions().getActionById( ViewerActions.EXPORT ).actionPerformed( null ) ).start();
            JDialog dialog = findShowing( JDialog.class );
            SwingUtilities.invokeAndWait( () -> {
                find( dialog, JList.class, "Vlst_ExportFormats" ).setSelectedValue( "Adobe PDF", false );
                find( dialog, JTextField.class, "Vtf_SaveAs" ).setText( pdf.getPath() );
                find( dialog, AbstractButton.class, "OK" ).doClick();
            } );
            waitFor( "pdf written", () -> pdf.length() > 0 );
            Thread.sleep( 1000 );
            try( PDDocument doc = Loader.loadPDF( pdf ) ) {
                assertEquals( 3, doc.getNumberOfPages() );
                assertTrue( new PDFTextStripper().getText( doc ).contains( "alpha119" ) );
            }

            try( HSSFWorkbook xls = new HSSFWorkbook( new FileInputStream( export( view, null, "xls" ) ) ) ) {
                assertTrue( xls.getNumberOfSheets() > 0 );
            }
            assertTrue( Files.readString( export( view, null, "rtf" ).toPath() ).startsWith( "{\\rtf" ) );
            assertTrue( Files.readString( export( view, null, "csv" ).toPath() ).contains( "alpha119" ) );
            assertTrue( Files.readString( export( view, null, "txt" ).toPath() ).contains( "alpha119" ) );
            assertTrue( Files.readString( export( view, null, "ps" ).toPath() ).startsWith( "%!PS" ) );
            frame[0].dispose();
        } );
    }

    @Test
    public void printReachesThePrinterJob() {
        assertTimeoutPreemptively( Duration.ofSeconds( 60 ), () -> {
            JFrame[] frame = new JFrame[1];
            ReportViewer2 view = openViewer( frame );
            // the printable the viewer hands to the printer job paints each page and ends after the last
            PrintJobTask task = new PrintJobTask( view, null, view.createPrintAttributes( 1, -1 ), view.getReportDocument() );
            BufferedImage image = new BufferedImage( 600, 850, BufferedImage.TYPE_INT_RGB );
            PageFormat format = new PageFormat();
            for( int page = 0; page < 3; page++ ) {
                assertEquals( Printable.PAGE_EXISTS, task.print( image.createGraphics(), format, page ) );
            }
            assertEquals( Printable.NO_SUCH_PAGE, task.print( image.createGraphics(), format, 3 ) );
            boolean painted = false;
            for( int y = 0; y < 780 && !painted; y++ ) {
                for( int x = 0; x < 600 && !painted; x++ ) {
                    int rgb = image.getRGB( x, y );
                    painted = ((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF) < 200;
                }
            }
            assertTrue( painted, "page painted" );

            // with a printer installed (e.g. a CUPS PDF printer), the job goes to it
            if( PrintServiceLookup.lookupDefaultPrintService() != null ) {
                Progress progress = view.printPages( 1, -1, PrinterJob.getPrinterJob() );
                waitFor( "printed", progress::isFinished );
                assertEquals( Progress.STATUS_FINISHED, progress.getStatus() );
            }
            frame[0].dispose();
        } );
    }

    @Test
    public void exportOfFormatNotEnabledWritesNothing() {
        assertTimeoutPreemptively( Duration.ofSeconds( 60 ), () -> {
            JFrame[] frame = new JFrame[1];
            // the report enables only PDF
            ReportViewer2 view = openViewer( frame, new CachedReportSource( "report=viewertest&formats=pdf", null, null ) );
            File csv = dir.resolve( "disabled.csv" ).toFile();
            Properties options = new Properties();
            options.setProperty( "export_fmt", "csv" );
            options.setProperty( "file", csv.getPath() );
            Progress progress = view.createExport( options );
            ErrorDialog error = findShowing( ErrorDialog.class );
            SwingUtilities.invokeAndWait( error::dispose );
            if( progress != null ) {
                waitFor( "csv export", progress::isFinished );
            }
            assertFalse( csv.exists(), "csv written although not enabled" );
            frame[0].dispose();
        } );
    }

    @Test
    public void tabsSelectTheViewAfterCloseAll() {
        assertTimeoutPreemptively( Duration.ofSeconds( 60 ), () -> {
            JFrame[] frame = new JFrame[1];
            ReportViewer viewer = (ReportViewer)openViewer( frame ).getDocumentManager();
            ReportViewer2[] views = new ReportViewer2[2];
            SwingUtilities.invokeAndWait( () -> {
                viewer.closeAllViewers();
                views[0] = viewer.openDocument( engineDocument(), true );
                views[1] = viewer.openDocument( new CachedReportSource( "report=viewertest&tab=2", null, null ), true );
                find( viewer, ClosableTabbedPane.class, null ).setSelectedIndex( 0 );
            } );
            assertEquals( views[0], viewer.getCurrentViewer() );
            waitFor( "both loaded", () -> views[0].getTotalPages() == 3 && views[1].getTotalPages() == 3 );
            frame[0].dispose();
        } );
    }

    @Test
    public void timeRangeOfACustomEditorKeepsItsTimes() {
        Parameter prompt = new Parameter( "Shift", null, "", null, null, Parameter.TIME, true, true, false, false, false, false, null, null, null );
        prompt.setValueObject( new RangeBounds( Time.valueOf( "08:30:00" ), Time.valueOf( "17:00:00" ), true, false ) );
        assertEquals( "Time(8,30,0) to_ Time(17,0,0)", prompt.getCurrentValue().formatValue() );
    }
}
