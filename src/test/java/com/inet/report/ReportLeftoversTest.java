package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.report.cache.CacheReportFactory;
import com.inet.report.cache.DefaultCacheReportFactory;
import com.inet.report.cache.ReportCache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.output.DocumentOutputStream;
import com.inet.viewer.ExportWorker;
import com.inet.viewer.Progress;

/**
 * Grouped reports, the viewer templates of the HTML and SVG exports, the engine's texts and its environment. No test
 * here starts the engine's environment by hand: the engine starts it with its first use.
 */
public class ReportLeftoversTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void setUp() {
        System.setProperty( "user.home", dir.resolve( "home" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", dir.resolve( "prefs" ).toString() );
    }

    /**
     * Saves a report grouped by Sales.Region, with the region in the group header and Sales.Qty in the detail.
     * @param file the report file to write
     * @return the file
     */
    public static File groupedReport( File file ) throws Exception {
        ReportEngine e = ReportFactory.createReport( "pdf" );
        TableSource table = e.reportData.getCache().setConnectionParams( "", "", "", "", "", null ).addTableWithAlias( "Sales", "Sales" );
        table.addColumn( "Region", ReportField.STRING );
        table.addColumn( "Qty", ReportField.NUMBER );
        ReportDatabase fields = e.getFields();
        e.createArea( fields.findDatabaseField( "Sales.Region" ) );
        e.getArea( 5 ).getSection( 0 ).createDataField( fields.findDatabaseField( "Sales.Region" ), 0, 0, 3000, 300 );
        e.getArea( 2 ).getSection( 0 ).createDataField( fields.findDatabaseField( "Sales.Qty" ), 0, 0, 3000, 300 );
        ReportFactory.saveReport( file, e );
        return file;
    }

    /** An engine of the grouped report with rows not sorted by region. */
    static Engine grouped( String format ) throws Exception {
        Engine engine = new Engine( format );
        engine.setReportFile( groupedReport( File.createTempFile( "grouped", ".rpt", dir.toFile() ) ).toURI().toURL() );
        engine.setData( new String[] { "Region", "Qty" }, new Object[][] { { "South", 4 }, { "North", 1 }, { "South", 8 }, { "North", 2 } } );
        engine.setLocale( Locale.ENGLISH );
        return engine;
    }

    static byte[] export( Engine engine ) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        engine.setDocumentOutput( new DocumentOutputStream( out, false ) );
        engine.execute();
        engine.getPageCount();
        return out.toByteArray();
    }

    /**
     * The group of a saved report is loaded back: the rows are sorted by the group field, each group header printed
     * once, and the group tree lists the groups under the report title.
     */
    @Test
    void groupedReportLoadsItsGroupsAndTree() throws Exception {
        Engine pdf = grouped( "pdf" );
        assertEquals( 1, pdf.getGroupCount() );
        try( PDDocument doc = Loader.loadPDF( export( pdf ) ) ) {
            assertEquals( "North\n1.00\n2.00\nSouth\n4.00\n8.00", new PDFTextStripper().getText( doc ).trim() );
        }
        Engine java = grouped( "java" );
        java.execute();
        assertEquals( 1, java.getPageCount() );
        String tree = new String( java.getGroupTree(), StandardCharsets.ISO_8859_1 );
        assertTrue( tree.indexOf( "North" ) > 0 && tree.indexOf( "South" ) > tree.indexOf( "North" ), tree );
        GroupTree nodes = java.reportData.getGroupTree2();
        assertEquals( 3, nodes.getLength() );
    }

    /** Exports the grouped report served through the report cache with the viewer's export worker. */
    static File viewerExport( String format ) throws Exception {
        ReportCache.setEngineFactory( new CacheReportFactory() {
            private final DefaultCacheReportFactory keys = new DefaultCacheReportFactory();

            @Override
            public ReportEngine createReport( Properties props ) throws ReportException2 {
                try {
                    return grouped( props.getProperty( "export_fmt" ) );
                } catch( Exception ex ) {
                    throw new ReportException2( ex.toString(), 0 );
                }
            }

            @Override
            public ReportCacheKey createKey( Properties props ) throws ReportException2 {
                return keys.createKey( props );
            }
        } );
        File file = dir.resolve( format + "/report." + format ).toFile();
        Properties options = new Properties();
        options.setProperty( "export_fmt", format );
        options.setProperty( "file", file.getPath() );
        Progress progress = new ExportWorker( null, new CachedReportSource( "report=leftovers", null, null ), options );
        progress.start();
        for( int i = 0; i < 300 && !progress.isFinished(); i++ ) {
            Thread.sleep( 100 );
        }
        assertEquals( Progress.STATUS_FINISHED, progress.getStatus(), format );
        return file;
    }

    /**
     * The HTML and SVG exports of the viewer write their viewer page beside the folder of the pages; the page shows
     * the pages of that folder.
     */
    @Test
    void htmlAndSvgExportsWriteTheirViewerPage() throws Exception {
        File htm = viewerExport( "htm" );
        String index = Files.readString( htm.toPath() );
        assertTrue( index.contains( "var PROMPT = new Array();" ) && index.contains( "\"/\" + n + \".html\"" ) && !index.contains( "$CSS" ), index );
        assertTrue( Files.readString( new File( htm.getParentFile(), "report/1.html" ).toPath() ).contains( "South" ) );

        File svg = viewerExport( "svg" );
        index = Files.readString( new File( svg.getParentFile(), "report.svg" ).toPath() );
        assertTrue( index.contains( "var imagePath = \"report\"" ) && !index.contains( "##IP##" ), index );
        assertTrue( new File( svg.getParentFile(), "report/next.gif" ).isFile() );
        assertTrue( Files.readString( new File( svg.getParentFile(), "report/1.svg" ).toPath() ).contains( "South" ) );
    }

    /** The sorted key string of parameters from a query string leaves out the password and the reserved keys. */
    @Test
    void sortedKeyValuesLeaveOutThePassword() {
        assertEquals( "reporta.rpt", ReportParameters.buildSortedKeyValues( new ReportParameters( "report=a.rpt&password=secret&page=2" ).getProperties() ).toString() );
    }

    /** The engine's texts: the total label of a cross-tab and the message of an error code with its values. */
    @Test
    void engineTexts() throws Exception {
        ReportEngine e = ReportFactory.createReport( "pdf" );
        TableSource table = e.reportData.getCache().setConnectionParams( "", "", "", "", "", null ).addTableWithAlias( "Sales", "Sales" );
        table.addColumn( "Region", ReportField.STRING );
        table.addColumn( "Year", ReportField.STRING );
        table.addColumn( "Qty", ReportField.NUMBER );
        CrossTab ct = e.getArea( 0 ).getSection( 0 ).addCrosstab( 0, 0, null );
        ct.addRow( e.getFields().findDatabaseField( "Sales.Region" ) );
        ct.addColumn( e.getFields().findDatabaseField( "Sales.Year" ) );
        ct.addSummaryField( e.getFields().findDatabaseField( "Sales.Qty" ), SummaryField.SUMMARY_SUM );
        File rpt = File.createTempFile( "crosstab", ".rpt", dir.toFile() );
        ReportFactory.saveReport( rpt, e );
        Engine engine = new Engine( "pdf" );
        engine.setReportFile( rpt.toURI().toURL() );
        engine.setData( new String[] { "Region", "Year", "Qty" }, new Object[][] { { "North", "2023", 9 }, { "North", "2024", 2 }, { "South", "2023", 4 },
                        { "South", "2024", 16 } } );
        String text;
        try( PDDocument doc = Loader.loadPDF( export( engine ) ) ) {
            text = new PDFTextStripper().getText( doc );
        }
        assertTrue( text.contains( "2024 Total" ) && text.contains( "Total 13 18 31" ), text );

        Engine java = grouped( "java" );
        java.execute();
        ReportException2 error = org.junit.jupiter.api.Assertions.assertThrows( ReportException2.class, () -> java.getPageData( 5 ) );
        assertEquals( "The page 5 is out of range, the report has 1 pages.", error.getMessage() );
    }
}
